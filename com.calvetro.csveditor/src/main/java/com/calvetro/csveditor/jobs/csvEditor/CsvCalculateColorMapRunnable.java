/*
 * Records each table row's current background color under an MD5 hash of its cell texts, so colors
 * can later be reapplied by content rather than by position. associateColors builds a fresh
 * TreeMap. For every item it then works on the display thread via syncExec: it joins the texts of
 * columns 2 onward, hashes them into a hex key with two characters per byte and stores the item's
 * background under that key. Progress is reported about every tenth of the rows, and cancellation
 * is checked after each row. getMapColors returns the result once run has finished, and null
 * before that.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.TableItem;

public class CsvCalculateColorMapRunnable implements IRunnableWithProgress {

	private CSVEditor csvEditor;
	private Map<String, Color> mapColors;
	private MessageDigest md;
	private TableItem[] listItems;
	private int columnCount;
	private int stepSize = 100;
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");

	public CsvCalculateColorMapRunnable(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		this.listItems = csvEditor.getTable().getItems();
		this.columnCount = csvEditor.getTable().getColumnCount();
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		long timeStart = System.currentTimeMillis();

		associateColors(monitor);

		long timeEnd = System.currentTimeMillis();
		if (this.csvEditor.getDebug())
			System.out.println("Calculated hash map colors for " + decimalFormat.format(this.listItems.length)
					+ " rows in " + decimalFormat.format(timeEnd - timeStart) + "ms");
	}

	private void associateColors(IProgressMonitor monitor) throws InterruptedException, InvocationTargetException {
		try {
			// A new map is built per run, so entries from an earlier run do not carry over.
			this.mapColors = new TreeMap<String, Color>();

			try {
				this.md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new InvocationTargetException(e);
			}

			monitor.beginTask("Read colors", this.listItems.length);
			// Progress step is a tenth of the rows, at least 1 so the modulo below never divides
			// by zero: 250 rows give 25, and 5 rows give 0, which becomes 1.
			this.stepSize = Math.max(1, this.listItems.length / 10);

			for (int i = 0; i < this.listItems.length; i++) {
				final TableItem fti = this.listItems[i];
				this.csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						StringBuilder lineContent = new StringBuilder();
						// Columns 0 and 1 are excluded, matching the key built in
						// CsvApplyColorMapRunnable.
						for (int i = 2; i < CsvCalculateColorMapRunnable.this.columnCount; i++) {
							lineContent.append(fti.getText(i));
						}

						CsvCalculateColorMapRunnable.this.md.update(lineContent.toString().getBytes());

						// digest() resets the digest, so no bytes from the previous row leak into
						// this hash.
						byte byteData[] = CsvCalculateColorMapRunnable.this.md.digest();

						StringBuilder builderBytes = new StringBuilder();
						for (byte b : byteData) {
							builderBytes.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
						}

						// Rows with identical text in columns 2 onward share a key, so the
						// background of the last such row overwrites those before it.
						CsvCalculateColorMapRunnable.this.mapColors.put(builderBytes.toString(), fti.getBackground());
					}
				});

				// Reports stepSize units at rows 0, stepSize, 2*stepSize and so on, together with
				// the current row number.
				if (i % this.stepSize == 0) {
					monitor.worked(this.stepSize);
					monitor.subTask("Reading row " + decimalFormat.format(i) + " of "
							+ decimalFormat.format(this.listItems.length));
				}
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		} finally {
			monitor.done();
		}
	}

	public Map<String, Color> getMapColors() {
		return this.mapColors;
	}

	@SuppressWarnings("unused")
	private void printMap() {
		Iterator<Map.Entry<String, Color>> it = this.mapColors.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<java.lang.String, org.eclipse.swt.graphics.Color> pair = it.next();
			System.out.println(pair.getKey() + " = " + pair.getValue());
			it.remove(); // avoids a ConcurrentModificationException
		}
	}

}
