/*
 * Base for recorded editor actions: subclasses set the type code and timestamp in their
 * constructors through the protected setters, and callers compare getType with the TYPE_ constants
 * to tell actions apart.
 */
package com.calvetro.csveditor.model.CsvEditor.actions;

public class CsvAction {
	private long timestamp;
	public static final int TYPE_ROW_ADD = 1;
	public static final int TYPE_ROW_DEL = 2;
	public static final int TYPE_ROW_EDIT = 3;
	public static final int TYPE_COL_ADD = 4;
	public static final int TYPE_COL_DELETE = 5;
	public static final int TYPE_COL_RENAME = 6;
	public static final int TYPE_COL_MOVE = 7;
	public static final int TYPE_ROW_COLOR = 8;
	public static final int TYPE_ROW_CHECK = 9;
	public static final int TYPE_EDITOR_ANNOTATION = 10;
	public static final int TYPE_COL_CHECK = 11;
	public static final int TYPE_COL_JOIN = 12;
	public static final int TYPE_COL_SPLIT = 13;
	public static final int TYPE_COL_SHOW = 14;
	public static final int TYPE_COL_HIDE = 15;
	public static final int TYPE_COL_SORT = 16;
	/**
	 * Zero matches no TYPE_ constant, so an instance whose type was never set can be told apart
	 * from every subclass.
	 */
	private int type = 0;
	
	protected void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	protected void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
}
