/*
 * Writes a CSV of rows filtered per category so that strongly overlapping position ranges collapse
 * into one row. filter groups model row indices by the category column, re-sorts each group by the
 * start column and then sweeps each group once. A candidate row is compared with each following
 * row: it is merged with that row when their overlap ratio exceeds the threshold, or written out
 * and replaced when it does not. The last candidate of each group is written at the end.
 * rowPrevious, lastWrittenRow and rowsWritten are reset per category and shared by filterCategory
 * and compareTwoItems.
 */
package com.calvetro.csveditor.model.CsvEditor;

import com.calvetro.csveditor.model.CSVUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CsvEditorFilterByPositionAndCategory {

	private double overlappingThreshold;
	/**
	 * Maps a category value to row indices into model, filled in model order and then reordered by
	 * start position.
	 */
	private Map<String, List<Integer>> mapCategories;
	private List<List<String>> model;
	private int categoryColumnIndex;
	private int startColumnIndex;
	private int endColumnIndex;
	private File outputFile;
	private String[] columnNames;
	/**
	 * Candidate row of the category being swept; compareTwoItems replaces it and filterCategory
	 * writes the final one.
	 */
	private List<String> rowPrevious;
	private List<String> lastWrittenRow;
	private boolean rowsWritten = false;

	private final boolean DEBUG = true;

	public CsvEditorFilterByPositionAndCategory(String[] columnNames, List<List<String>> model, int categoryColumnIndex, int startColumnIndex, int endColumnIndex, double overlappingThreshold, File outputFile) {
		this.columnNames = columnNames;
		this.model = model;
		this.categoryColumnIndex = categoryColumnIndex;
		this.startColumnIndex = startColumnIndex;
		this.endColumnIndex = endColumnIndex;
		this.overlappingThreshold = overlappingThreshold;
		this.outputFile = outputFile;
		
	}

	public void filter() throws Exception{

		try {				
			BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
			try {
				// Write the column names as the first line
				appendColumnNames(columnNames, writer);

				// Every key gets at least one index, so filterCategory can always read the first
				// row of a group.
				mapCategories = new HashMap<String, List<Integer>>();
				
				for(int i=0; i<model.size(); i++)
				{
					String key = model.get(i).get(categoryColumnIndex);
					if (mapCategories.containsKey(key))
						mapCategories.get(key).add(i);
					else
					{
						mapCategories.put(key, new ArrayList<Integer>());
						mapCategories.get(key).add(i);
					}
				}
						
				// HashMap key order is unspecified, so categories appear in the output in no fixed
				// order, though the rows of one category stay together.
				Set<String> keys = mapCategories.keySet(); 
				for(String k : keys)
				{
					//Sort elements of a category by start column
					System.out.println("Sorting category: "+ k);
					sortCategoryByStartIndex(k);
				}
				
				//For each category of positions, select the longest one
				for(String k : keys)
				{
					System.out.println("Filtering category: "+ k);
					filterCategory(k, writer);
				}
			}finally{
				writer.close();
			}
		}
		catch (Exception ex) {
			// Write failures rethrown as RuntimeException by compareTwoItems are caught here and
			// wrapped again.
			throw new Exception("Failed exporting",ex);
		}
	}
	
	/**
	 * Each name is quoted and followed by ';', the last one included, so names a and b give
	 * "a";"b"; on the header line.
	 */
	private void appendColumnNames(String[] columnNames, BufferedWriter writer) throws IOException {
		for (String name : columnNames)
			writer.append('"').append(name).append('"').append(';');
		writer.newLine();
	}

	private void printMapCategories()
	{
		Set<String> keys = mapCategories.keySet(); 
		for(String k : keys){
			System.out.println("Key:" + k);
			System.out.print("\t");
			System.out.println(Arrays.toString(mapCategories.get(k).toArray()));
		}
	}
	
	private void sortCategoryByStartIndex(String category){
		List<Integer> listIndices = mapCategories.get(category);
		List<List<String>> categoryModel = new ArrayList<List<String>>();
		
		for(int i : listIndices)
			categoryModel.add(model.get(i));
		
		Collections.sort(categoryModel, new Comparator<List<String>>() {
			public int compare(List<String> arg0, List<String> arg1) {
				try {
					// Rows whose start does not parse compare as equal to any row.
					return Integer.parseInt(arg0.get(startColumnIndex)) - Integer.parseInt(arg1.get(startColumnIndex));
				}catch(Exception ex){
					return 0;
				}	
			}});
		
		//Now update the map with sorted list
		listIndices.clear();
		// Indices are rebuilt from column 1, which must hold each row's 1-based position in model:
		// a row holding "7" maps back to index 6.
		for(List<String> row : categoryModel)
			listIndices.add(Integer.parseInt(row.get(1))-1);
	}
	
	private void filterCategory(String category, BufferedWriter writer){
		List<Integer> listIndices = mapCategories.get(category);
		ArrayList<ArrayList<String>> categoryModel = new ArrayList<ArrayList<String>>();
		
		for(int i : listIndices)
			categoryModel.add((ArrayList<String>) model.get(i));

		rowPrevious = categoryModel.get(0);
		rowsWritten = false;
		lastWrittenRow = null;

		// A lone row is written only when its start and end both parse and are positive.
		if(categoryModel.size()==1){
			try{
				int rowPreviousStart = Integer.parseInt(rowPrevious.get(startColumnIndex));
				int rowPreviousEnd = Integer.parseInt(rowPrevious.get(endColumnIndex));
				if((rowPreviousStart > 0) && (rowPreviousEnd > 0)){
						writer.append(CSVUtils.rowToString(rowPrevious, ';', '"', true)); 
						writer.newLine();
				}
	        }
	        catch (Exception e) {
				System.err.println("filterCategory(): "+ e.getMessage());
			}
	        return;
		}

		// The field rowPrevious is passed on each pass, so a candidate replaced inside
		// compareTwoItems is the one compared with the next row.
		for(int i=1; i<categoryModel.size(); i++){
			List<String> rowCurrent = categoryModel.get(i);
			compareTwoItems(rowPrevious, rowCurrent, writer);
		}
		
		// Once rows have been written, the final candidate is still pending and is written below.
		if(lastWrittenRow!=null)
			rowsWritten = false;
		
		//If the matched rows were overlapping more than the threshold, then they were removed from the output file
		// The remaining entry has to be written in the output file
		 
		if(!rowsWritten){
			// The remaining candidate, which holds every row merged into it, is written here.
			try{
				// rowsWritten is true only when lastWrittenRow is non-null, so after the reset
				// above this branch runs for every group, and the last candidate is written
				// whenever its positions are positive.
				int rowPreviousStart = Integer.parseInt(rowPrevious.get(startColumnIndex));
				int rowPreviousEnd = Integer.parseInt(rowPrevious.get(endColumnIndex));
				if((rowPreviousStart > 0) && (rowPreviousEnd > 0)){
						writer.append(CSVUtils.rowToString(rowPrevious, ';', '"', true)); 
						writer.newLine();
				}
	        }
	        catch (Exception ex) {
	        	System.err.println("filterCategory():" + ex.getMessage());
	        }
		}
	}
	
	/**
	 * A row is valid only if start and end both parse and are positive; if either row is invalid
	 * nothing changes, so an invalid current row is dropped and the candidate kept.
	 */
	private void compareTwoItems(List<String> rowP, List<String> rowCurrent, BufferedWriter writer) {

		int rowPreviousStart = -1;
        int rowPreviousEnd = -1;
        int rowCurrentStart= -1;
        int rowCurrentEnd = -1;
        boolean rowPreviousIsValid = true;
        boolean rowCurrentIsValid = true;
        try{
			rowPreviousStart = Integer.parseInt(rowP.get(startColumnIndex));
	        rowPreviousEnd = Integer.parseInt(rowP.get(endColumnIndex));
	        if((rowPreviousStart > 0) && (rowPreviousEnd > 0)){
	        	rowPreviousIsValid = true;
	        }
	        else{
	        	rowPreviousIsValid = false;
	        }
        }catch(Exception ex){
        	rowPreviousIsValid = false;
        }
		
        try{
			rowCurrentStart = Integer.parseInt(rowCurrent.get(startColumnIndex));
	        rowCurrentEnd = Integer.parseInt(rowCurrent.get(endColumnIndex));
	        if((rowCurrentStart > 0) && (rowCurrentEnd > 0)){
	        	rowCurrentIsValid = true;
	        }else{
	        	rowCurrentIsValid = false;	
	        }			
        }
        catch(Exception ex){
        	rowCurrentIsValid = false;	
        }
        
        if( !(rowPreviousIsValid && rowCurrentIsValid) )
        	return;

        
        try {

	        // Groups are sorted by start, so this mainly tests whether the current row reaches
	        // past the candidate; a row inside the candidate's range is absorbed without output.
	        if( (rowCurrentStart < rowPreviousStart) || (rowCurrentEnd > rowPreviousEnd) ){
				// Example: candidate 100..200 and current 150..300 share 50 of a longest length of
				// 150, an overlap of about 0.33. With threshold 0.3 they merge and the longer
				// current row becomes the candidate; with 0.5 the candidate is written and the
				// current row takes its place.
				double overlapping = getRowsOverlapping(rowPreviousStart, rowPreviousEnd, rowCurrentStart, rowCurrentEnd);
				
				if(overlapping > overlappingThreshold){
					
					//if the current row represents larger range, then consider it as previous
					int rowPreviousLength = rowPreviousEnd - rowPreviousStart;
					int rowCurrentLength = rowCurrentEnd - rowCurrentStart;
					if(rowCurrentLength > rowPreviousLength)
						rowPrevious = rowCurrent;
					return;
				}
				else{
					//now we can push the rowP to the OutputFile
					writer.append(CSVUtils.rowToString(rowP, ';', '"', true)); 
					writer.newLine();
					
					//The new candidate row to compare is last written row
					lastWrittenRow = (ArrayList<String>) ((ArrayList<String>)rowP).clone();
					rowPrevious = rowCurrent;
					rowsWritten = true;
				}
	        }
        }
        catch (IOException ex) {
			// Write failures propagate so that filter aborts; other exceptions only print a
			// message and the sweep continues.
			throw new RuntimeException("compareTwoItems(): write failed", ex);
		}
        catch (Exception ex) { 
			System.err.println("compareTwoItems(): Null value overlapping" );
		}
	}
	
	//Overlapping between 2 rows = common length of rows / max length of rows
	private double getRowsOverlapping(int row1Start, int row1End, int row2Start, int row2End){
	
		// Disjoint ranges give a negative common length: 100..200 and 250..300 give -50/100 =
		// -0.5, which never exceeds a non-negative threshold.
		int row1length = row1End - row1Start;
		int row2length = row2End - row2Start; 

		int maxLength = row1length;
		if(row2length > row1length)
			maxLength = row2length;
		
		int startCommon = row1Start;
		if(row2Start > row1Start)
			startCommon = row2Start;
	
		int endCommon = row1End;
		if(row2End < row1End)
			endCommon = row2End;

		int commonLength = endCommon -startCommon;
		
		return commonLength/(double)maxLength;
	}
}
