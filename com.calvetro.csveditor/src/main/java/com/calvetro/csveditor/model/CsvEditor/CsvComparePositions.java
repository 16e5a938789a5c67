/*
 * Finds table rows whose start and end positions overlap ranges read from an assembly file.
 * compareModel parses the file with ParseAssemblyOut and checks each row against every range that
 * contains either end of the row. compareRow scores each such pair as shared length over the
 * longer length. The returned indices are rows scoring above the threshold, or at or below it when
 * select is false. Progress and cancellation go through an optional monitor.
 */
package com.calvetro.csveditor.model.CsvEditor;

import com.calvetro.csveditor.model.ParseAssemblyOut;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class CsvComparePositions {
	private ArrayList<ArrayList<String>> model;
	private File filePositions;
	/**
	 * This is the default threshold for the overload that takes none. A score must exceed it;
	 * equalling it is not enough.
	 */
	private final double MIN_OVERLAPPING = 0.95;
	private boolean debug = false;
	
	public CsvComparePositions(ArrayList<ArrayList<String>> model, File filePositions){
		this.model = model;
		this.filePositions = filePositions;
	}
	
	public int[] compareModel(int worksheetStartIndex, int worksheetEndIndex, int compareStartIndex, int compareEndIndex, boolean select, IProgressMonitor monitor) throws InterruptedException{
		return compareModel(worksheetStartIndex, worksheetEndIndex, compareStartIndex, compareEndIndex, MIN_OVERLAPPING, select, monitor);
	}
	

	public int[] compareModel(int worksheetStartIndex, int worksheetEndIndex, int compareStartIndex, int compareEndIndex, double minOverlapping, boolean select, IProgressMonitor monitor) throws InterruptedException{
		List<Integer> listRemoveIndices = new ArrayList<Integer>();
		
		// PARSE ASSEMBLY
		ParseAssemblyOut pao = new ParseAssemblyOut(filePositions);
		pao.setDebug(debug);
		if(!pao.parseAssemblyRanges()){
			if(debug) System.err.println("Failed parsing assembly file");
			// Returns null, not an empty array, when the assembly file cannot be parsed, so
			// callers must handle both results.
			return null;
		}
		
	
		if(monitor != null){
			monitor.beginTask("Compare indices", model.size());
			monitor.subTask("Parsing...");
		}
		
		// Compare and remove row
		List<ParseAssemblyOut.AssemblyRange> listAssemblyRanges = pao.getListAssemblyRanges();
		if(debug) System.out.println("LIST ASSEMBLY SIZE: " + listAssemblyRanges.size());
		int counter = 0;
		for(ArrayList<String> row : model){
			try{
				// Rows whose position cells are not integers throw here and are skipped by the
				// catch below, so they are never listed.
				int ws = Integer.parseInt(row.get(worksheetStartIndex));
				int we = Integer.parseInt(row.get(worksheetEndIndex));
	
				for(ParseAssemblyOut.AssemblyRange ar : listAssemblyRanges){
					// Only ranges that contain the row's start or end are scored, so a row with no
					// such range is listed in neither mode. A row is added once per range that
					// qualifies.
					if((ws>=ar.getStart() && ws<=ar.getEnd()) || (we>=ar.getStart() && we<=ar.getEnd())){
						double overlapping = compareRow(ws, we, ar.getStart(), ar.getEnd());
						if(debug) System.out.println("Overlapping W("+ws+"-"+we+") O("+ar.getStart()+"-"+ar.getEnd()+"):"+overlapping);
						if(overlapping > minOverlapping){
							if(debug) System.out.println("remove("+counter+"): "+overlapping);
							if(select)
								listRemoveIndices.add(counter);
						}else{
							if(!select) listRemoveIndices.add(counter);
						}
					}
				}
			}catch(NumberFormatException ex){
				if(debug) System.err.println("Failed");
			}
	
			counter++;
			
			if(monitor != null){
				// Progress advances in steps of 100 rows against beginTask's total of
				// model.size(). Cancellation is checked after every row and aborts with
				// InterruptedException.
				if(counter%100 == 0){
					monitor.worked(100);
					monitor.subTask("Parsed row " + new DecimalFormat("###,###").format(counter) + " of " + new DecimalFormat("###,###").format(model.size()) + " total rows");
				}
				if(monitor.isCanceled()) throw new InterruptedException();		
			}
		}
	
		// Collect the matching row indices
		int[] arrayMatchIndices = new int[listRemoveIndices.size()];
		for(int i=0; i<arrayMatchIndices.length; i++){
			arrayMatchIndices[i] = listRemoveIndices.get(i).intValue();
		}

		if(monitor != null) monitor.done();
		return arrayMatchIndices;
	}
	
	/**
	 * Example: a worksheet span of 100–200 and an assembly span of 150–300 have lengths 100 and
	 * 150. Their common span is 150–200, a length of 50, so the score is 50/150 ≈ 0.33.
	 */
	private double compareRow(int worksheetStart, int worksheetEnd, int assemblyStart, int assemblyEnd){
		int worksheetLength = worksheetEnd - worksheetStart;
		int assemblyLength = assemblyEnd - assemblyStart;
		int commonLength;
	
		int maxLength = worksheetLength;
		if(assemblyLength > worksheetLength) maxLength = assemblyLength;
	
		int startCommon = worksheetStart;
		if(assemblyStart > worksheetStart) startCommon = assemblyStart;
	
		int endCommon = worksheetEnd;
		if(assemblyEnd < worksheetEnd) endCommon = assemblyEnd;
	
		commonLength = endCommon - startCommon;
		return ((double)commonLength/(double)maxLength);
	}
	
	public void setDebug(boolean debug){
		this.debug = debug;
	}
}
