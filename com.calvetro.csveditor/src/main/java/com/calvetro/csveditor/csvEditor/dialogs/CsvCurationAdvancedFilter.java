/*
 * Holds one advanced curation filter's settings in public fields, with three boolean flags that
 * default to false.
 */
package com.calvetro.csveditor.csvEditor.dialogs;

import java.util.List;

public class CsvCurationAdvancedFilter {

	public int column;
	public String rename;
	public boolean regexp = false;
	public List<String> terms;
	public boolean repeat = false;
	public boolean concatenated = false;
	
	public CsvCurationAdvancedFilter(){
		
	}
}
