/*
 * Downloads a coloured KEGG pathway image for one map into a folder, saved as the map id plus
 * ".png". downloadMap encodes each enzyme's code and colour into a show_pathway request and asks
 * ScanEnzymePathway for the image URL belonging to that page. It then streams the image into the
 * file.
 */
package com.calvetro.metabolicPathEditor.data;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class KeggViewer {
	/**
	 * The id of the viewer
	 */
	public static final String ID = "com.calvetro.gydbpro.views.KeggViewer"; //$NON-NLS-1$

	/**
	 * The KEGG URL and extension
	 */
	public static final String KEGG_URL = System.getProperty("calvetro.kegg.url", "https://www.genome.jp") + "/kegg-bin/show_pathway?"; //$NON-NLS-1$
	/**
	 * Each base host is read from a system property with a built-in default, so requests can be
	 * pointed at another server.
	 */
	public static final String KEGG_DOWNLOAD = System.getProperty("calvetro.kegg.url", "https://www.genome.jp") + "/kegg/pathway/map/"; //$NON-NLS-1$
	public static final String KEGG_EXTENSION = ".png"; //$NON-NLS-1$
	
	private static final String KEGG_DOWNLOAD_2 = System.getProperty("calvetro.kegg.url", "https://www.genome.jp") + "/kegg-bin/color_pathway_object?org_name=ec&other_dbs=&reference=white&unclassified="; //$NON-NLS-1$
	private static final String KEGG_DOWNLOAD_3 = System.getProperty("calvetro.kegg.url", "https://www.kegg.jp") + "/kegg-bin/show_pathway?"; //$NON-NLS-1$
	
	public void downloadMap(String mapId, String outputFolder, List<SequenceEnzyme> model) throws Exception {
		
		if(outputFolder == null) {
			throw new Exception("Output folder does not exist");
		}
		
		String urlImage = ""; //$NON-NLS-1$
		
		StringBuilder params = new StringBuilder();
		for(SequenceEnzyme enzyme : model) {
			
			String color = enzyme.getColorName();
			if(color != null) {
				color = color.replaceAll(" ", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			params.append(enzyme.getEnzyme().replaceAll("EC:", "") + "%09," + color + "/");
		}
		
		URL keggUrl = new URL(KeggViewer.KEGG_DOWNLOAD_3 + mapId + "/" + params.toString());
		
		ScanEnzymePathway scanEnzymePathway = new ScanEnzymePathway();
		
		urlImage = scanEnzymePathway.getURLimage(keggUrl.toString(), mapId);
		
		File folder = new File(outputFolder);
		
		if(!folder.exists()) {
			folder.mkdir();
		}
		
		File fileNew=new File(outputFolder + File.separator + mapId + KeggViewer.KEGG_EXTENSION);
		// discard marks whether the file may be deleted on failure. A file created here is
		// removable at once, while an existing file only becomes removable once the image stream
		// has opened.
		boolean discard = !fileNew.exists();
		if (discard && !fileNew.createNewFile()) {
			throw new Exception("Cannot create file");
		}

		boolean complete = false;
		try {
			URLConnection connection = new URL(urlImage).openConnection();
			
			// Both the connect and read timeouts are 300 * 1000 ms, which is five minutes each.
			connection.setConnectTimeout(300*1000);
		    connection.setReadTimeout(300*1000);
			
			InputStream in = connection.getInputStream();                
			discard = true;
			OutputStream out = new BufferedOutputStream(new FileOutputStream(fileNew));
			try
			{ 
				// Copies one byte at a time, and the buffered output stream keeps this from
				// turning into one file write per byte.
				for ( int i; (i = in.read()) != -1; ) {
					out.write(i); 
				}
			} finally {
				in.close();
				out.close();
			}
			complete = true;
		} finally {
			// A failure before complete is set removes the empty or partial file, so no truncated
			// png is left under the map's name.
			if (!complete && discard) {
				fileNew.delete();
			}
		}
	}
}
