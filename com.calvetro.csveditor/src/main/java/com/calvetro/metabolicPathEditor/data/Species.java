/*
 * Identifies a species by its name alone. equals, hashCode and compareTo all use only the name,
 * and a String with the same name also counts as equal. resolveTaxon marks the species resolved
 * once a non-empty KEGG code is given. addEC2Map builds the enzyme-to-map table that
 * SequenceEnzyme.applyFilterPathways reads through getMapForEc.
 */
package com.calvetro.metabolicPathEditor.data;

import com.calvetro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class Species implements Comparable<Species> {

	private String speciesName;
	private String taxonId;
	private String keggCode;
	private boolean keggResolved = false;
	private HashMap<String, List<String>> ec2Maps = new HashMap<>();
	
	public Species(String name) {
		this.speciesName = name;
	}

	public String getSpeciesName() {
		return speciesName;
	}

	public int hashCode() {
		return speciesName.hashCode();
	}

	public String toString() {
		return speciesName;
	};

	public boolean equals(Object obj) {
		if (obj instanceof String) {
			return speciesName.equals(obj);
		} else if (obj instanceof Species) {
			return speciesName.equals(((Species) obj).speciesName);
		}
		return false;
	}

	@Override
	public int compareTo(Species o) {
		return speciesName.compareTo(o.getSpeciesName());
	}

	/**
	 * Taxon and code are always overwritten, but once resolved the flag stays true even if a later
	 * call passes an empty code.
	 */
	public boolean resolveTaxon(String taxon, String kegg_sym) {
		this.taxonId = taxon;
		this.keggCode = kegg_sym;
		if (!StringUtils.isEmpty(kegg_sym)) {
			this.keggResolved = true;
		}
		return this.keggResolved;
	}

	public String getTaxonId() {
		return taxonId;
	}

	public String getKeggCode() {
		return keggCode;
	}

	public boolean isResolved() {
		return keggResolved;
	}

	/**
	 * Prefixes "map" so the ids match the pathway ids held by SequenceEnzyme, so "12345" is stored
	 * as "map12345"; repeated pairs are stored again.
	 */
	public void addEC2Map(String ec, String pathway) {
		if (!ec2Maps.containsKey(ec)) {
			ec2Maps.put(ec, new ArrayList<String>());
		}
		ec2Maps.get(ec).add("map" + pathway);
	}

	/**
	 * Returns null for an enzyme with no recorded maps, which applyFilterPathways reports as a
	 * warning.
	 */
	public Collection<String> getMapForEc(String enzyme) {
		return ec2Maps.get(enzyme);
	}

}
