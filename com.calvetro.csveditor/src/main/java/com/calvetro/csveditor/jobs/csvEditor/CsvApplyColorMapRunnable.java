/*
 * Recolors table rows from a map of content hashes to colors, under a progress monitor. For each
 * table item it joins the texts of columns 2 onward, hashes them with MD5 into a lowercase hex key
 * and, when the map holds a color for that key, sets that color as the row background. Widget
 * reads and writes run inside syncExec on the display thread, while the loop, progress and
 * cancellation checks stay on the calling thread. Keys must be built exactly as
 * CsvCalculateColorMapRunnable builds them, or lookups will not match.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.TableItem;

public class CsvApplyColorMapRunnable implements IRunnableWithProgress {

	private CSVEditor csvEditor;
	private Map<String, Color> mapColor;
	private MessageDigest md;
	private TableItem[] listItems;
	private int columnCount;
	private int stepSize = 100;

	public CsvApplyColorMapRunnable(CSVEditor csvEditor, Map<String, Color> mapColor) {
		this.csvEditor = csvEditor;
		this.mapColor = mapColor;
		// Items and column count are captured at construction, so rows added to the table
		// afterwards are not recolored by this instance.
		this.listItems = csvEditor.getTable().getItems();
		this.columnCount = csvEditor.getTable().getColumnCount();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long timeStart = System.currentTimeMillis();

		applyColor(monitor);

		long timeEnd = System.currentTimeMillis();
		if (this.csvEditor.getDebug())
			System.out.println("Color applied to " + (new DecimalFormat("###,###")).format(this.listItems.length)
					+ " rows in " + (new DecimalFormat("###,###")).format(timeEnd - timeStart) + "ms");

	}

	private void applyColor(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			monitor.beginTask("Apply colors", this.listItems.length);

			try {
				this.md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new InvocationTargetException(e);
			}

			for (int i = 0; i < this.listItems.length; i++) {
				final TableItem fti = this.listItems[i];
				this.csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						StringBuilder lineContent = new StringBuilder();
						// Columns 0 and 1 are left out of the key, so only the later cells decide
						// which color a row gets.
						for (int i = 2; i < CsvApplyColorMapRunnable.this.columnCount; i++) {
							lineContent.append(fti.getText(i));
						}

						CsvApplyColorMapRunnable.this.md.update(lineContent.toString().getBytes());

						// digest() also resets the digest, so each row's hash depends only on the
						// bytes of that row.
						byte byteData[] = CsvApplyColorMapRunnable.this.md.digest();

						StringBuilder builderBytes = new StringBuilder();
						for (byte b : byteData) {
							// OR with 0x100 forces three hex digits and substring keeps the last
							// two, so byte 0x0A gives 10a and then 0a, padding every byte to two
							// characters.
							builderBytes.append(
									Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
						}

						Color backColor = CsvApplyColorMapRunnable.this.mapColor.get(builderBytes.toString());
						// Rows with no entry in the map keep their current background.
						if (backColor != null) {
							fti.setBackground(backColor);
						}
					}
				});

				if (i % this.stepSize == 0) {
					monitor.worked(this.stepSize);
				}
				// Cancellation is checked after every row, and the finally block still calls done
				// on the monitor.
				if (monitor.isCanceled())
					throw new InterruptedException();
			}
		} finally {
			monitor.done();
		}
	}
}
