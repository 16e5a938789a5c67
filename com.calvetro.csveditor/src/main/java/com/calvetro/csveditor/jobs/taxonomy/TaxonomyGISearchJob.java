/*
 * Runs a GI/accession search over one column of a CSV editor in the background, then adjusts the
 * editor's table on the UI thread. run passes the column, the search type and the progress monitor
 * to the editor's searchGiAccession. When the job ends, the done listener posts updateWorksheet
 * and a completion dialog through asyncExec.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.CSVLabelProvider;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class TaxonomyGISearchJob extends Job{
	private int tableColumn, columnType;
	private CSVEditor csvEditor;
	private int lastIndex = 0;
	
	public TaxonomyGISearchJob(String name, int tableColumn,
			int columnType, CSVEditor csvEditor) {
		super(name);
		this.tableColumn = tableColumn;
		this.columnType = columnType;
		this.csvEditor = csvEditor;
		this.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				// The worksheet update and the dialog run whatever status the job ended with. An
				// interrupted update is ignored and the dialog still appears.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
					public void run() {
						try {
							updateWorksheet();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							// do nothing
						}
						MessageDialog.openInformation(
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								"Functional categories", "GI/Accession search finished");
					}
				});				
			}
		});		
	}
	
	protected IStatus run(IProgressMonitor progressMonitor){
		lastIndex = csvEditor.searchGiAccession(tableColumn, columnType, progressMonitor);
		return Status.OK_STATUS;
	}
	
	private void updateWorksheet() throws InvocationTargetException, InterruptedException{
		// Both indices are looked up before any rename, so -1 in the second switch means that
		// column did not exist before this search.
		int accessionColumnIndex = csvEditor.getColumnIndexForName("Accession");
		int giColumnIndex = csvEditor.getColumnIndexForName("GI");
		
		csvEditor.getTableViewer().setLabelProvider(new CSVLabelProvider());
		
		// Types 0 and 1 rename GI to Accession, and types 2 and 3 rename Accession to GI. Any
		// other value leaves the names and the selection unchanged.
		switch(columnType){
		case 0:
			csvEditor.renameColumn("GI", "Accession");
			break;
		case 1:
			csvEditor.renameColumn("GI", "Accession");
			break;
		case 2:
			csvEditor.renameColumn("Accession", "GI");
			break;
		case 3:
			csvEditor.renameColumn("Accession", "GI");
			break;	
		}
		
				
		// selectNotEmptyCellRows is called with the column's index fetched again after the rename,
		// and only when the target name was absent before. For example, with type 0, no Accession
		// column and a GI column, GI becomes Accession and that column is used.
		switch(columnType){
		case 0:
			if (accessionColumnIndex == -1){
				csvEditor.selectNotEmptyCellRows(csvEditor.getColumnIndexForName("Accession"), true, true);
			}
						
			break;
		case 1:
			if (accessionColumnIndex == -1){
				csvEditor.selectNotEmptyCellRows(csvEditor.getColumnIndexForName("Accession"), true, true);
			}
									
			break;
		case 2:
			if (giColumnIndex == -1){
				csvEditor.selectNotEmptyCellRows(csvEditor.getColumnIndexForName("GI"), true, true);
			}
									
			break;
		case 3:
			if (giColumnIndex == -1){
				csvEditor.selectNotEmptyCellRows(csvEditor.getColumnIndexForName("GI"), true, true);
			}
									
			break;	
		}
		
					
	}	
}
