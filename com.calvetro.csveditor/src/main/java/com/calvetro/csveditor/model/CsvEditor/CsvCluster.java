/*
 * Ties a cluster name to a duplicate-free set of row indices, which ClusterUtils fills through
 * addIndice and reads back as an array.
 */
package com.calvetro.csveditor.model.CsvEditor;

import java.util.Set;
import java.util.TreeSet;

/**
 * Encapsulates a number of indices, which are tied to a common cluster name
 * 
 *
 */
public class CsvCluster
		implements
			Comparable<CsvCluster>{
	private String name;
	private Set<Integer> indices = new TreeSet<Integer>();

	public CsvCluster(){
	}

	public CsvCluster(String cName){
		this.setName(cName);
	}

	public CsvCluster(String cName, int index){
		this.name = cName;
		this.indices.add(new Integer(index));
	}

	/**
	 * Stores the caller's set itself, so the order of getIndices follows that set's iteration
	 * order.
	 */
	public CsvCluster(String cName, Set<Integer> indices){
		this.name = cName;
		this.indices = indices;
	}

	public void addIndice(int indice){
		this.indices.add(new Integer(indice));
	}

	public void addIndices(int[] arrayIndices){
		for (int i : arrayIndices){
			this.indices.add(new Integer(i));
		}
	}

	/**
	 * It is possible to compare two clusters by their names, ignoring the case.
	 */
	public int compareTo(CsvCluster o){
		// Needs both names to be non-null, and the no-argument constructor leaves the name null.
		return name.compareToIgnoreCase(o.getName());
	}

	public void setName(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	/**
	 * Copies the TreeSet into a new array, so adding 5, 2 and 5 returns [2, 5].
	 */
	public int[] getIndices(){
		int[] arrayIndices = new int[indices.size()];
		int c = 0;
		for (int i : indices){
			arrayIndices[c++] = i;
		}
		return arrayIndices;
	}

	public String toString(){
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("[" + name + "] ");
		for (Integer i : indices){
			sBuilder.append(i.toString() + ";");
		}
		return sBuilder.toString();
	}
}
