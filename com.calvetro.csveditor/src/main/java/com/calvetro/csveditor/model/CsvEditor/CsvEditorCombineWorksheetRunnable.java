/*
 * Joins selected columns of a master table with selected columns of a second CSV file, matching
 * rows by a key column in each, and writes the result as a semicolon-separated file. run reads the
 * second file and indexes the keys into lists of SequencePosition kept sorted by key. It then
 * builds one output row per master row and exports them. Each step fills a field the next one
 * reads, so the order of steps in run must be kept. Master rows without a matching key get empty
 * cells for the second file's columns.
 */
package com.calvetro.csveditor.model.CsvEditor;

import com.calvetro.csvUtils.CSVUtils2;
import com.calvetro.csveditor.model.CSVUtils;
import com.calvetro.csveditor.model.SequencePosition;
import com.calvetro.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvEditorCombineWorksheetRunnable implements IRunnableWithProgress {
	private List<List<String>> modelMaster;
	private List<List<String>> modelCombine;
	private List<List<String>> modelFinal;
	private List<String> masterHeader;
	private List<Integer> masterIndices; 
	private List<Integer> combineIndices;
	
	private File fileToCombine;
	private File fileOutput;
	
	private List<SequencePosition> positionsMaster = new ArrayList<SequencePosition>();
	private List<SequencePosition> positionsCombine = new ArrayList<SequencePosition>();
	
	private int keyMaster;
	private int keyCombine;
	
	private String[] combineHeader;
	
	/**
	 * Runs a combine from the command line, using column 1 as the key in both files, master
	 * columns 0 and 1, and second-file columns 2 and 3.
	 */
	public static void main(String[] args){
		CSVUtils2 csvUtils = CSVUtils2.createNewUtils("/home/exampleuser/Escritorio/combini/master.csv", true);
		try{
			csvUtils.parse();
			List<List<String>> listModelMaster = (ArrayList<List<String>>) csvUtils.getModel(false, true);
			List<String> listHeaderMaster = csvUtils.getHeaders();
			
			List<Integer> listMasterIndices = new ArrayList<Integer>();
			List<Integer> listCombineIndices= new ArrayList<Integer>();
			
			listMasterIndices.add(0); listMasterIndices.add(1);
			listCombineIndices.add(2); listCombineIndices.add(3);
			
			CsvEditorCombineWorksheetRunnable runnable = new CsvEditorCombineWorksheetRunnable(listModelMaster, 
					new File("/home/exampleuser/Escritorio/combini/related.csv"), 
					1, 1, listMasterIndices, listCombineIndices, listHeaderMaster, 
					new File("/home/exampleuser/Escritorio/combini/fusion.csv"));
			try{
				runnable.run(new NullProgressMonitor());
			}catch(InvocationTargetException e){
				e.printStackTrace();
			}
			
			System.out.println("Finished");
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	
	/**
	 * Key and column indices are zero-based positions within each row. listMasterHeaderNames must
	 * line up with the master table's columns, because export picks header names by the same
	 * indices as the cells.
	 */
	public CsvEditorCombineWorksheetRunnable(List<List<String>> modelMaster, File fileToCombine, 
			 int keyMasterColumnIndex, int keyCombineColumnIndex,
			 List<Integer> listMasterColumnIndices, List<Integer> listCombineColumnIndices,
			 List<String> listMasterHeaderNames, File fileOutput){
		this.modelMaster = modelMaster;
		this.fileToCombine = fileToCombine;
		
		this.keyMaster = keyMasterColumnIndex;
		this.keyCombine = keyCombineColumnIndex;
		
		this.masterIndices = listMasterColumnIndices;
		this.combineIndices = listCombineColumnIndices;
		this.masterHeader = listMasterHeaderNames;
		this.fileOutput = fileOutput;
	}



	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// PARSE COMBINE FILE
		monitor.beginTask("Combine worksheets",IProgressMonitor.UNKNOWN);
		// The total work is unknown, so progress shows only as sub-task names. done runs in the
		// finally block even when a step throws.
		try{
			monitor.subTask("Parsing combine file");
			try{
				readFileToBeCombined();
			}catch(Exception e){
				// Any parse failure is wrapped with the cause's message so the runnable context
				// can report it.
				throw new InvocationTargetException(e, "Cannot open combine file: " + e.getMessage());
			}
			
			// RETRIVE KEY POSITIONS IN MASTER
			monitor.subTask("Retriving key/positions in master worksheet");
			sortKeyPosition(positionsMaster, modelMaster, keyMaster);
			
			// RETRIVE KEY POSITIONS IN COMBINE
			monitor.subTask("Retriving key/positions in combine worksheet");
			sortKeyPosition(positionsCombine, modelCombine, keyCombine);
			
			// FINALLY COMBINE
			monitor.subTask("Combining data");
			combineByKeyPosition();
			
			// EXPORT TO FILE
			monitor.subTask("Exporting data to file");
			try {
				exportCombinedModelToFile();
			} catch (IOException e) {
				throw new InvocationTargetException(e, "Cannot export combined file");
			}
		}finally{
			monitor.done();
		}
	}
	
	private void readFileToBeCombined() throws IOException, InterruptedException, CSVUtils.ColumnCountNotDoneException, com.calvetro.csvUtils.CSVUtils2.LineCountNotDoneException, com.calvetro.csvUtils.CSVUtils2.ColumnCountNotDoneException, CSVUtils2.SeparatorNotParsedException, CSVUtils2.DelimiterNotParsedException, CSVUtils2.CannotOpenFileException, CSVUtils2.HeadersNotParsedException, CSVUtils2.CommentsNotParsedException, CSVUtils2.ModelNotParsedException{
		CSVUtils2 csvUtils = CSVUtils2.createNewUtils(fileToCombine, true);
		csvUtils.parse();
		modelCombine = csvUtils.getModel(false,true);
		
		List<String> listColumnNames = csvUtils.getHeaders();
		combineHeader = listColumnNames.toArray(new String[listColumnNames.size()]);
	}
	
	/**
	 * Inserts each new key at the insertion point the binary search reports (-res-1), so the list
	 * stays sorted without a separate sort. A key seen again only records one more row index: keys
	 * "b", "a", "b" in rows 0–2 give a→[1], b→[0,2]. The list is only appended to, so repeated
	 * calls on one instance add to the same entries.
	 */
	private void sortKeyPosition(List<SequencePosition> position, List<List<String>> model, int keyColumnIndex){
		for(int i=0; i<model.size(); i++){
			String key = model.get(i).get(keyColumnIndex);
			// The comparator gets the list element first and the key string second.
			int res = Collections.binarySearch(position, key, new Comparator<Object>(){
				@Override
				public int compare(Object arg0, Object arg1) {
					return ((SequencePosition)arg0).getHash().compareTo((String)arg1);
				}});

			if(res<0)
				position.add((-res)-1, new SequencePosition(key, i));
			else
				position.get(res).addPosition(i);
		}
	}
	
	private void combineByKeyPosition(){
		modelFinal = new ArrayList<List<String>>();
		
		// FOR EACH LINE IN MASTER FIND MATCHING ROW IN COMBINE
		// SO TO GET FINAL ROW, MATCH
		for(int i=0; i<modelMaster.size(); i++){
			// This key is looked up below among the second file's keys, which sortKeyPosition put
			// in order so the binary search can find them.
			String key = modelMaster.get(i).get(keyMaster);
			List<String> rowFinal = new ArrayList<String>();
			
			// ADD MASTER COLUMNS
			List<String> rowMaster = modelMaster.get(i);
			for(int col : masterIndices){
				rowFinal.add(rowMaster.get(col)); // master column indices match the header indices
			}
						
			// ADD COMBINE COLUMNS
			int res = Collections.binarySearch(positionsCombine, key, new Comparator<Object>(){
				@Override
				public int compare(Object o1, Object o2) {
					return ((SequencePosition)o1).getHash().compareTo((String)o2);
				}});

			if(res >= 0){
				List<Integer> matchingIndices = positionsCombine.get(res).getPositions();				
				// When a key occurs in several rows of the second file, only the first of those
				// rows supplies values.
				List<String> rowCombine = modelCombine.get(matchingIndices.get(0));
				
				for(int j=0; j<combineIndices.size(); j++){
					rowFinal.add(rowCombine.get((combineIndices.get(j))));
				}
			}else{
				// The padding keeps every output row as wide as the combined header.
				for(int j=0; j<combineIndices.size(); j++){
					rowFinal.add("");
				}
			}
			
			modelFinal.add(rowFinal);
		}
	}

	private void exportCombinedModelToFile() throws IOException{
		// FileWriter replaces any existing output file, and the writer is closed in the finally
		// block even if a write fails.
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileOutput));
		try{
			writer.append(joinHeaderNames(masterHeader,masterIndices));
			// The header holds the selected master names followed by the selected second-file
			// names, in the same order as the cells of each row.
			writer.append(';');
			writer.append(joinHeaderNames(combineHeader, combineIndices));
			writer.newLine();

			for(List<String> row: modelFinal){
				writer.append(addDelimiterAndJoinRowListValues(row));
				writer.newLine();
			}
		}finally{
			writer.close();
		}

	}

	/**
	 * Wraps each value in double quotes and joins the values with ';', matching the header format.
	 */
	private String addDelimiterAndJoinRowListValues(List<String> listValues){
		List<String> listWithDelimiters = new ArrayList<String>();
		for(String s : listValues){
			listWithDelimiters.add("\"" + s + "\"");
		}
		return StringUtils.join(listWithDelimiters, String.valueOf(';'));
	}

	private String joinHeaderNames(String[] arrayHeader, List<Integer> listIndices){
		List<String> listH = new ArrayList<String>();
		for(int i : listIndices){
			listH.add("\"" + arrayHeader[i] + "\"");
		}
		return StringUtils.join(listH, String.valueOf(';'));
	}

	/**
	 * Converts the list to an array so master and second-file headers share one formatting path.
	 */
	private String joinHeaderNames(List<String> listHeader, List<Integer> listIndices){
		String[] arrayHeader = listHeader.toArray(new String[listHeader.size()]);
		return joinHeaderNames(arrayHeader, listIndices);
	}
}
