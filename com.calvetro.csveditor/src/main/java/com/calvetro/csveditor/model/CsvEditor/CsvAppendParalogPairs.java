/*
 * Adds two columns to the editor's table from a semicolon-separated pairs file whose rows hold a
 * query, a subject and a value. assignParalogPairs parses the file and stores each pair in both
 * directions. It sorts the pairs by query and looks up every table row's key through
 * getPairsForQuery, a binary search that widens to all entries with the same query. Matches are
 * joined with ';' into the new cells, the table viewer is reset, and the indices of matched rows
 * are returned.
 */
package com.calvetro.csveditor.model.CsvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CSVUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvAppendParalogPairs {
	private CSVEditor csvEditor;
	private CSVUtils csvUtils;
	
	public CsvAppendParalogPairs(CSVEditor csvEditor){
		this.csvEditor = csvEditor;
	}
	
	public int[] assignParalogPairs(String paralogPairsFile, int columnIndex) throws InvocationTargetException, InterruptedException, CSVUtils.ColumnCountNotDoneException, CSVUtils.LineCountNotDoneException, IOException{
		List<Integer> affectedRows = new ArrayList<Integer>();
		List<CsvParalogPair> listParalog = new ArrayList<CsvParalogPair>();
		
		// PARSE THE FILE
		csvUtils = new CSVUtils(paralogPairsFile);
		
		char fieldDelimiter = 'N';
		char fieldSeparator = ';';
		
		// The dialog runs in the calling thread without a cancel button, and an IOException from
		// counting columns is wrapped so the dialog can rethrow it. The column count must exist
		// before getRows below uses it.
		new ProgressMonitorDialog(csvEditor.getSite().getShell()).run(false, false, new IRunnableWithProgress(){
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					csvUtils.parseColumnCount(';', monitor);
				} catch (IOException e) {
					throw new InvocationTargetException(e);
				}
			}
		});
		
		int columnCount = 0;
		columnCount = csvUtils.getColumnCount();
		
		List<List<String>> rows = null;
		if(fieldDelimiter == 'N')
			rows = csvUtils.getRows(columnCount, fieldSeparator, false, false, null);
		else
			rows = csvUtils.getRows(fieldSeparator, fieldDelimiter, false, false, null);
		
		// FORMAT IN ARRAYLIST
		for(List<String> row : rows){
			// Each pair is stored twice, once per direction, so a row keyed by either member finds
			// the other: "A;B;0.9" yields (A,B,0.9) and (B,A,0.9).
			listParalog.add(new CsvParalogPair(row.get(0), row.get(1), row.get(2)));
			listParalog.add(new CsvParalogPair(row.get(1), row.get(0), row.get(2)));
		}
		// Collections.sort is stable, so entries with the same query keep file order: with
		// "A;B;0.9" and "A;C;0.5", a row keyed A gets "B;C" and "0.9;0.5".
		Collections.sort(listParalog, new Comparator<CsvParalogPair>(){
			@Override
			public int compare(CsvParalogPair o1, CsvParalogPair o2) {
				return o1.getQuery().compareTo(o2.getQuery());
			}
		});
		
		// The rows are changed in place by the add calls below, so the table input must be a list
		// of modifiable lists.
		List<List<String>> model = (ArrayList<List<String>>)csvEditor.getTableViewer().getInput();

		// COMPARE
		CsvParalogPair[] arrayParalog;
		StringBuilder sbuilderSubject = new StringBuilder();
		StringBuilder sbuilderValue = new StringBuilder();
		int rowCounter = 0;
		for(List<String> row: model){
			arrayParalog = getPairsForQuery(row.get(columnIndex), listParalog);
			sbuilderSubject = new StringBuilder();
			sbuilderValue = new StringBuilder();
			// Rows without a match still get two empty cells, so every row is as wide as the
			// header with the two new columns.
			if(arrayParalog.length>0){
				affectedRows.add(new Integer(rowCounter));
				// All hits but the last get a trailing ';', so separators appear only between
				// values.
				for(int i=0; i<arrayParalog.length-1; i++){
					sbuilderSubject.append(arrayParalog[i].getSubject()+";");
					sbuilderValue.append(arrayParalog[i].getValue()+";");
				}
				sbuilderSubject.append(arrayParalog[arrayParalog.length-1].getSubject());
				sbuilderValue.append(arrayParalog[arrayParalog.length-1].getValue());
				row.add(sbuilderSubject.toString());
				row.add(sbuilderValue.toString());
			}else
				{ row.add("");row.add(""); }
			rowCounter++;
		}
		
		// ADD columns to table
		csvEditor.createColumns(new String[]{"Paralog pairs", "Paralog statistics"}, csvEditor.getColumnCount(), false, true);
		csvEditor.getTableViewer().setLabelProvider( new CSVLabelProvider() );
		csvEditor.getTableViewer().setInput(model);
		csvEditor.getTableViewer().refresh();
		
		// Unboxes the collected indices, in table order, into the int array the caller receives.
		int[] arrayAffectedRows = new int[affectedRows.size()];
		int c = 0;
		for(Integer i : affectedRows){
			arrayAffectedRows[c]=i;
			c++;
		}
	
		return arrayAffectedRows;
	}
	
	private CsvParalogPair[] getPairsForQuery(String query, List<CsvParalogPair> listParalogs){
		List<CsvParalogPair> listMatchingPairs = new ArrayList<CsvParalogPair>();
		
		// The comparator receives the list element first and the query string second. The search
		// returns the index of some matching entry, not necessarily the first one.
		int res = Collections.binarySearch(listParalogs, query, new Comparator<Object>(){
			@Override
			public int compare(Object o1, Object o2) {
				return ((CsvParalogPair)o1).getQuery().compareTo(o2.toString());
			}});
	
		// If not found return empty array
		if(res < 0) return listMatchingPairs.toArray(new CsvParalogPair[listMatchingPairs.size()]);
		
		// Get first duplicate item
		while(res >=0 && listParalogs.get(res).getQuery().equals(query)){ res--; }
		// The loop above stops one before the first match, or at -1 when the matches start the
		// list, so stepping forward lands on the first entry for the query.
		res++;
		
		// Add hits to ArrayList
		while(res<listParalogs.size() && listParalogs.get(res).getQuery().equals(query)){
			// Hits form one contiguous run in the sorted list, so collecting stops at the first
			// different query or at the end of the list.
			listMatchingPairs.add(listParalogs.get(res));
			res++;
		}
		return listMatchingPairs.toArray(new CsvParalogPair[listMatchingPairs.size()]);
	}
}
