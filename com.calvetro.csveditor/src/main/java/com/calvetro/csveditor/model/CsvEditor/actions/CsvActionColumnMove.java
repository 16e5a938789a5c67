/*
 * Records a column-move edit as two arrays, the old and the new column positions, together with a
 * timestamp and the type CsvAction.TYPE_COL_MOVE.
 */
package com.calvetro.csveditor.model.CsvEditor.actions;

public class CsvActionColumnMove extends CsvAction {

    private int[] oldColumnIndex;
    private int[] newColumnIndex;

    public CsvActionColumnMove(int[] oldColumnIndex, int[] newColumnIndex,
	    long timestamp)
    {
	setType(CsvAction.TYPE_COL_MOVE);
	setTimestamp(timestamp);
	this.oldColumnIndex = oldColumnIndex;
	this.newColumnIndex = newColumnIndex;
    }

    /**
     * Stamps the action with the current time, while the other constructor takes a timestamp from
     * the caller; both store the given arrays directly.
     */
    public CsvActionColumnMove(int[] oldColumnIndex, int[] newColumnIndex)
    {
	setType(CsvAction.TYPE_COL_MOVE);
	setTimestamp(System.currentTimeMillis());
	this.oldColumnIndex = oldColumnIndex;
	this.newColumnIndex = newColumnIndex;
    }

    public int[] getOldColumnIndex()
    {
	return oldColumnIndex;
    }

    public int[] getNewColumnIndex()
    {
	return newColumnIndex;
    }

}
