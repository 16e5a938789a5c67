/*
 * Turns a tab-separated GFF/GTF annotation file into rows of strings laid out as
 * arrayHeaderTitles: the eight fixed columns followed by eleven attribute slots. gffToList first
 * counts lines to size the list and scale progress. It then reads the file again, parsing each
 * non-empty line through parseLine and parseAttributes.
 */
package com.calvetro.csveditor.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class GffToArrayList {
	
	private static final String COLUMN_DELIMTER = "\t";
	private static final String ATTRIBUTE_DELIMITER = ";";
	
	public static final String[] arrayHeaderTitles = new String[] {
		"seqid",
		"source",
		"type",
		"start",
		"end",
		"score",
		"strand",
		"phase",
		"ID",
		"Name",
		"Alias",
		"Parent",
		"Target",
		"Gap",
		"Derives_from",
		"Note",
		"Dbxref",
		"Ontology_term",
		"gene_biotype",
	};

	
	public static void main(String[] args) {
		try {
			gffToList(new File("/home/user/Escritorio/dorada_salvation/dorada_amanecer/10000.gtf"), new NullProgressMonitor());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static int getLineCount(File fileGff) throws IOException{
		int counterLines = 0;
		BufferedReader reader = new BufferedReader(new FileReader(fileGff));
		try{
			while (reader.readLine() != null) {
				counterLines++;
			}
		}finally{
			reader.close();
		}
		return counterLines;
	}
	
	public static List<List<String>> gffToList(File fileGff, IProgressMonitor monitor) throws IOException, InterruptedException{
		int counterLines = getLineCount(fileGff);
		int counterStep = 1;
		// Spreads about 100 monitor ticks over the file: 25,000 lines give a step of 250, and
		// files of up to 100 lines tick once per row.
		if(counterLines > 100) counterStep = counterLines / 100;
		monitor.beginTask("Reading GFF file",100);
		List<List<String>> listModel = new ArrayList<List<String>>(counterLines);
		BufferedReader reader = new BufferedReader(new FileReader(fileGff));
		try{
			String line;
			int counter = 0;
			while ((line=reader.readLine()) != null) {
				// Blank lines are skipped and not counted, so a file containing them may report
				// fewer than 100 ticks.
				if(line.isEmpty()) continue;
				
				listModel.add(parseLine(line));
				counter++;
				if((counter % counterStep)==0){
					monitor.worked(1);
					System.out.println("Paso: " + counter);
				}
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		}finally{
			reader.close();
			monitor.done();
		}
		return listModel;
	}
	
	private static ArrayList<String> parseLine(String line){
		ArrayList<String> listRow = new ArrayList<String>();
		String []columns = line.split(COLUMN_DELIMTER);
		// A line with any column count other than nine, such as a comment line, yields an empty
		// row, which gffToList still adds.
		if(columns.length == 9){
			for(int i=0; i<8; i++) listRow.add(columns[i]);
			
			listRow.addAll(parseAttributes(columns[8]));
			return listRow;
		}
		return listRow;
	}
	
	private static List<String> parseAttributes(String attributes){
		List<String> listAttributes = new ArrayList<String>(11);
		for(int i=0;i<11;i++) listAttributes.add(i,"");
		String []columns = attributes.split(ATTRIBUTE_DELIMITER);
		for(String c : columns){
			if( c.contains("=") ){
				// A limit of -1 keeps an empty value, so "Note=" sets ""; for "a=b=c" only b is
				// kept. Keys must start right after ';', since a leading space makes them match
				// none of the names below, and such keys are ignored.
				String []parts = c.split("=", -1);
				String key = parts[0];
				String value = parts[1].replace("\"","");
				if(key.equals("ID")) listAttributes.set(0,value);
				else if(key.equals("Name")) listAttributes.set(1,value);
				else if(key.equals("Alias")) listAttributes.set(2,value);
				else if(key.equals("Parent")) listAttributes.set(3,value);
				else if(key.equals("Target")) listAttributes.set(4,value);
				else if(key.equals("Gap")) listAttributes.set(5,value);
				else if(key.equals("Derives_from")) listAttributes.set(6,value);
				else if(key.equals("Note")) listAttributes.set(7,value);
				else if(key.equals("Dbxref")) listAttributes.set(8,value);
				else if(key.equals("Ontology_term")) listAttributes.set(9,value);
			} else if( c.contains("gene_biotype ") ){
				// Handles the space-separated form: 'gene_biotype "x"' is trimmed, split on the
				// space and stored without quotes as x in the last slot.
				String []parts = c.trim().split(" ");
				listAttributes.set(10,parts[1].replace("\"",""));
			}
		}
		return listAttributes;
	}
}
