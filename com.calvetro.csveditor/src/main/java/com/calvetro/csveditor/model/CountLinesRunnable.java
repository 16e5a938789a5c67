/*
 * Counts the line breaks in each of a set of files as an Eclipse progress operation and stores
 * each total under the file's absolute path. run handles the files in array order, one monitor
 * unit per file. An I/O error or a cancellation stops it, so later files get no entry in the map
 * that getCountLinesPerFile returns.
 */
package com.calvetro.csveditor.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CountLinesRunnable implements IRunnableWithProgress {
	private final int BUFFER_SIZE = 512 * 1024;
	private Map<String, Integer> mapLines;
	private File[] listFiles;
	private DecimalFormat decimalFormat;

	public CountLinesRunnable(File[] listFiles) {
		mapLines = new HashMap<String, Integer>();
		this.decimalFormat = new DecimalFormat("###.###");
		this.listFiles = listFiles;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			int counter = 1;
			monitor.beginTask("Scan files", listFiles.length);
			for (File file : listFiles) {
				monitor.subTask("Scanning file (" + decimalFormat.format(counter) + "/" + decimalFormat.format(listFiles.length) + "): " + file.getName());
				try {
					int count = countLines(file);
					mapLines.put(file.getAbsolutePath(), count);
				} catch (IOException e) {
					throw new InvocationTargetException(e);
				}
				monitor.worked(1);
				// Checked only between files, so counting a single large file is not interrupted.
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}
		}
		finally {
			monitor.done();
		}
	}

	// Counts line breaks; "\n", "\r", "\r\n" and "\n\r" each count as one
	private int countLines(File file) throws IOException {
		int lineCount = 0;
		BufferedReader reader = new BufferedReader(new FileReader(file), BUFFER_SIZE);
		char buffer[] = new char[BUFFER_SIZE];
		
		try {
			int charsRead = reader.read(buffer);
			// Second half of a break pair that may start the next buffer
			char pendingPair = 0;
			
			while (charsRead != -1) 
			{
				// A break pair split across two reads is counted once: a "\r" that ends one read
				// sets pendingPair to '\n', and a '\n' at index 0 of the next read is then
				// skipped.
				int start = (pendingPair != 0 && buffer[0] == pendingPair) ? 1 : 0;
				pendingPair = 0;
				for (int i = start; i < charsRead; i++) 
				{
					if (buffer[i] == '\n') 
					{
						if (i < charsRead - 1 && buffer[i + 1] == '\r') {
							i++;
						} else if (i == charsRead - 1) {
							pendingPair = '\r';
						}
						lineCount++;
					} 
					else if (buffer[i] == '\r') 
					{
						if (i < charsRead - 1 && buffer[i + 1] == '\n') {
							i++;
						} else if (i == charsRead - 1) {
							pendingPair = '\n';
						}
						lineCount++;
					}
				}
				charsRead = reader.read(buffer);
			}
			// A last line with no break after it adds nothing, so "a\nb" gives 1.
			return lineCount;
		} finally {
			reader.close();
		}
	}

	public Map<String, Integer> getCountLinesPerFile() {
		// Returns the live map, not a copy.
		return mapLines;
	}
	
}
