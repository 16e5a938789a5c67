/*
 * Adds a "Cluster group" column to an open CSV editor from a cluster file in which every non-empty
 * cell is a name and its row number is its group. parseParalogGroups keeps the names sorted by
 * name, to find each table row's name, and a copy sorted by group, which getParalogsForIndex scans
 * for that name's companions. Each table row gets one new cell with the other names of its group
 * joined by ';', or an empty string.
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

import org.eclipse.core.runtime.NullProgressMonitor;

public class CsvAppendClusterGroups {

	private CSVEditor csvEditor;
	private CSVUtils csvUtils;
	
	public CsvAppendClusterGroups(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
	}
	
	public int[] parseParalogGroups(String paralogFile, int columnIndex) throws CSVUtils.ColumnCountNotDoneException, CSVUtils.LineCountNotDoneException, IOException, InterruptedException{
		
		List<Integer> affectedRows = new ArrayList<Integer>();
		
		List<CsvParalogGroup> listParalog = new ArrayList<CsvParalogGroup>(); 
		
		csvUtils = new CSVUtils(paralogFile);
		
		char fieldDelimiter = 'N';
		char fieldSeparator = ';';
		
		int columnCount = 0;
		// getColumnCount is read only after parseColumnCount has run on this CSVUtils.
		csvUtils.parseColumnCount(fieldSeparator, new NullProgressMonitor());
		columnCount = csvUtils.getColumnCount();
		List<List<String>> rows = null;
		if(fieldDelimiter == 'N'){
			rows = csvUtils.getRows(columnCount, fieldSeparator, false, false, null);
		}else{
			rows = csvUtils.getRows(fieldSeparator, fieldDelimiter, false, false, null);
		}
		
		int rowIndex = 0;
		for (List<String> row : rows) {
			for (String col : row) {
				if(!col.isEmpty()){
					listParalog.add(new CsvParalogGroup(col, rowIndex));
				}
			}
			rowIndex++;
		}
		
		// Sort by names
		Collections.sort(listParalog, new Comparator<CsvParalogGroup>() {
			public int compare(CsvParalogGroup o1, CsvParalogGroup o2) {  
				return o1.getName().compareTo(o2.getName());
		    }  
		});
		
		// Sort by group
		ArrayList<CsvParalogGroup> listParalogOrderedGroup = new ArrayList<CsvParalogGroup>(listParalog.size());
		// Collections.sort is stable, so after the group sort the names within each group stay
		// alphabetical.
		Collections.addAll(listParalogOrderedGroup, listParalog.toArray(new CsvParalogGroup[listParalog.size()]));
		
		Collections.sort(listParalogOrderedGroup, new Comparator<CsvParalogGroup>() {
			public int compare(CsvParalogGroup o1, CsvParalogGroup o2) {
				return o1.getGroup() - o2.getGroup();
			}
		});
		
		ArrayList<ArrayList<String>> model = (ArrayList) csvEditor.getModel();
		
		int rowCounter = 0;
		for (ArrayList<String> row : model) {
			// Needs listParalog sorted by name; a negative result means the name is absent, and
			// for a name found in several cells any one match may be returned.
			int resName = Collections.binarySearch(listParalog, row.get(columnIndex), new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					return ((CsvParalogGroup)o1).getName().compareTo(o2.toString());
				}
			});
			
			// Add empty string if the name is not found in the cluster file
			if( resName < 0){ 
				row.add("");
			}
			else{ 
				CsvParalogGroup paralog = listParalog.get(resName);
				String[] listGroup = getParalogsForIndex(listParalogOrderedGroup, paralog.getGroup(), paralog.getName());
				StringBuilder sbuilder = new StringBuilder();
				// Example: cluster row "A;B;C" and table name B give "A;C"; a name alone in its
				// row gives "" and its row is not reported as affected.
				if(listGroup.length > 0){
					affectedRows.add(new Integer(rowCounter));
					for (int i=0; i<(listGroup.length-1); i++) {
						sbuilder.append(listGroup[i]+';');
					}
					sbuilder.append(listGroup[listGroup.length-1]);
					row.add(sbuilder.toString());
				}else{
					row.add("");
				}
			}
			rowCounter++;
		}
		
		// Create column "cluster group"
		try {
			csvEditor.createColumns(new String[]{"Cluster group"}, csvEditor.getColumnCount(), false, true);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			// Ignored
		}
		csvEditor.getTableViewer().setLabelProvider(new CSVLabelProvider());
		csvEditor.getTableViewer().setInput(model);
		csvEditor.getTableViewer().refresh();
		
		int[] arrayAffectedRows = new int[affectedRows.size()]; 
		int c=0;
		for (Integer i : affectedRows) {
			arrayAffectedRows[c] = i;
			c++;
		}
		
		return arrayAffectedRows;
	}
	
	private String[] getParalogsForIndex(ArrayList<CsvParalogGroup> listParalogsByIndex, int index, String currentName){
		ArrayList<String> listNames = new ArrayList<String>();
		int res = -1;
		if(index > 0){
			// Locates any entry of group index-1 and steps back one, so the scan starts before
			// every entry of group index; if that group is absent, the negative result is clamped
			// to 0.
			res = Collections.binarySearch(listParalogsByIndex, (index - 1), new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					return ((CsvParalogGroup)o1).getGroup() - Integer.parseInt(o2.toString());
				}
			});
			res--;
			if(res < 0){
				res = 0;
			}
		}else{
			res = 0;
		}
		
		if(res >=0){
			int tmpIndex;
			// Stops just after the first entry with a higher group. Example: groups [0,1,1,2] and
			// index 1: the search finds position 0, res clamps to 0, and the names at positions 1
			// and 2 are collected.
			do{
				CsvParalogGroup paralog = listParalogsByIndex.get(res);
				tmpIndex = paralog.getGroup(); 
				String tmpName = paralog.getName();
				if(tmpIndex == index && !tmpName.equals(currentName)){
					listNames.add(listParalogsByIndex.get(res).getName());
				}
				res++;
			}while(res < listParalogsByIndex.size() && tmpIndex <= index);
		}
		return listNames.toArray(new String[listNames.size()]);
	}
	
}
