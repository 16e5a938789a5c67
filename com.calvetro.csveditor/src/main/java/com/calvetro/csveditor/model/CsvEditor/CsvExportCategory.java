package com.calvetro.csveditor.model.CsvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class CsvExportCategory {

	private CSVEditor csvEditor;
	private int[] exportColumnIndices;
	private int categoryColumnIndex;
	private String outputFolder;
	private ArrayList<Integer> listSelectedRows;
	
	public CsvExportCategory(CSVEditor csvEditor,int categoryColumnIndex, int[] exportColumnIndices, ArrayList<Integer> listSelectedRows, String outputFolder) {
		this.csvEditor = csvEditor;
		this.categoryColumnIndex = categoryColumnIndex;
		this.exportColumnIndices = exportColumnIndices;
		this.listSelectedRows = listSelectedRows;
		this.outputFolder = outputFolder;
	}
	
	
	/**
	 * Appends each selected row to a CSV file in the output folder named after the row's category.
	 * A file created here gets the names of the exported columns as its header line.
	 * Only the exported columns are written for each row.
	 * @return the number of newly created category files
	 */
	
	public int exportWithoutFasta() {
		int counterFiles = 0;
		boolean categoryFileExists = false;
		ArrayList<ArrayList<String>> model = (ArrayList<ArrayList<String>>) csvEditor.getModel();
		
		//Append selected columns names to the StringBuilder, to be added as header for new created files
		StringBuilder columnNames = new StringBuilder();
		
		for(int columnIndex : exportColumnIndices){
			// Data column indices are offset by 2 in both the table and the model, which hold two
			// leading columns.
			columnNames.append('"').append(csvEditor.getTable().getColumn(columnIndex+2).getText()).append('"').append(';');
		}
		
		//For each row
		for(int selectedRow : listSelectedRows){
			
			String category = model.get(selectedRow).get(categoryColumnIndex+2).trim();
			// Remove characters not allowed in file names
			category = category.replaceAll("[\\*|/|\\\\|\\?|\\(|\\)|\\|:|\\\"]", "");
			File fileToOpen = new File(outputFolder + File.separator + category + ".csv");
			
			// The header depends on whether the file existed before this row, so it is written
			// once per new file and never to an existing one.
			if (!fileToOpen.exists()) {
				categoryFileExists = false;
				try {
					fileToOpen.createNewFile();
					counterFiles++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else 
				categoryFileExists = true;
			
			// Open the category file in append mode
			BufferedWriter bwWorksheet = null;
			try {
				bwWorksheet = new BufferedWriter(new FileWriter(fileToOpen,true));

				if (!categoryFileExists){
					bwWorksheet.append(columnNames);
					bwWorksheet.newLine();
				}
				
				for(int columnIndex : this.exportColumnIndices)
					bwWorksheet.append('"').append(model.get(selectedRow).get(columnIndex+2)).append('"').append(';');

				bwWorksheet.newLine();
				bwWorksheet.close();

	        } catch (IOException e) {
				throw new RuntimeException("Could not write category file " + fileToOpen.getPath(), e);
			}finally{
				// Closing again has no effect after a normal close, but releases the file if an
				// append failed.
				try{
					if (bwWorksheet != null)
						bwWorksheet.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return counterFiles;
	}
}
