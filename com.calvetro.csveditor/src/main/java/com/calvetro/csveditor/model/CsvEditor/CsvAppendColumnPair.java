package com.calvetro.csveditor.model.CsvEditor;

public class CsvAppendColumnPair {
	
	private String columnMaster;
	private String columnRelated;
	/**
	 * 0 (OK) until setStatus or getStatus assigns it.
	 */
	private int status;
	private int action; 
	
	// constants used for the pair status
	public static final int OK = 0; // The pair is o.k. and so will be appended for sure
	public static final int RELATED_NULL = 1; // must be Master, Related will be added as new column
	public static final int MASTER_NULL = 2; // must be Related, Master will be created as empty column
	public static final int ERROR = 3; // there is an unexpected error with this pair
	// constants used for the pair action
	public static final int ACTION_NONE = 0; // no action has been set, can only be the case, when status is OK
	public static final int ACTION_INSERT = 1; // we need to insert a new column
	public static final int ACTION_DELETE = 2; // we need to delete a column
	
	/**
	 * Initializes the Pair instance with the given column names and no action set.
	 * The status is calculated from the column names by getStatus.
	 * 
	 * @param cMaster 
	 * 			name of the master column
	 * @param cRelated 
	 * 			name of the related column
	 */
	public CsvAppendColumnPair(String cMaster, String cRelated) {
		this.columnMaster = cMaster;
		this.columnRelated = cRelated;
		this.action = ACTION_NONE; // action will be decided by the caller when required
	}

	public String getColumnMaster () {
		return columnMaster;
	}

	public void setColumnMaster (String columnMaster) {
		this.columnMaster = columnMaster;
	}

	public String getColumnRelated () {
		return columnRelated;
	}

	public void setColumnRelated (String columnRelated) {
		this.columnRelated = columnRelated;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Recomputes the status on every call. An empty related name is checked before an empty master
	 * name, so two empty strings give RELATED_NULL.
	 */
	public int getStatus () { // return the status code depending on the column names
		if (columnMaster == null && columnRelated == null) {
			status = ERROR;
			return ERROR;
		} else if (columnRelated == null || columnRelated.isEmpty()) {
			status = RELATED_NULL;
			return RELATED_NULL;
		} else if (columnMaster == null || columnMaster.isEmpty()) {
			status = MASTER_NULL;
			return MASTER_NULL;
		} else if (!columnMaster.equals(columnRelated)) {
			// the names are compared case-sensitively
			return ERROR;
		}
		status = OK;
		return OK;
	}
	
	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}
	
}
