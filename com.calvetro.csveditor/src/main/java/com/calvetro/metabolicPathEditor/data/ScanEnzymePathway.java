package com.calvetro.metabolicPathEditor.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads KEGG pages: the address of a map image on a pathway page, and the pathway maps of an
 * enzyme code from KEGG's REST service.
 */
public class ScanEnzymePathway {

	private static final String KEGG_REST_URL = System.getProperty("calvetro.kegg.rest.url", "https://rest.kegg.jp"); //$NON-NLS-1$

	/**
	 * The absolute address of the first image of the page whose name holds mapId and ends in
	 * ".png".
	 */
	public String getURLimage(String url, String mapId) throws IOException {
		Matcher matcher = Pattern.compile("<img[^>]*\\ssrc=\"([^\"]*" + Pattern.quote(mapId) + "[^\"]*\\.png)\"", Pattern.CASE_INSENSITIVE)
				.matcher(read(url));
		if (!matcher.find()) {
			throw new IOException("Map image not found in " + url);
		}
		return new URL(new URL(url), matcher.group(1)).toString();
	}

	/**
	 * Adds to the list one EnzymePathway ("map00010", name) per reference map of the enzyme code
	 * ("1.1.1.1") and returns it.
	 */
	public List<EnzymePathway> getListEnzymePathway(String ec, List<EnzymePathway> listEnzymePathway) throws IOException {
		Matcher matcher = Pattern.compile("path:(map\\d+)").matcher(read(KEGG_REST_URL + "/link/pathway/ec:" + ec));
		while (matcher.find()) {
			String[] line = read(KEGG_REST_URL + "/list/" + matcher.group(1)).split("\t", 2);
			listEnzymePathway.add(new EnzymePathway(matcher.group(1), line.length > 1 ? line[1].trim() : ""));
		}
		return listEnzymePathway;
	}

	private String read(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
