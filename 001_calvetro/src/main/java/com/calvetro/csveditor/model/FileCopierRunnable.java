package com.calvetro.csveditor.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Copies one file over another, reporting progress in kilobytes. A cancel stops the copy and
 * leaves the part already written.
 */
public class FileCopierRunnable implements IRunnableWithProgress {

	private static final int BUFFER_SIZE = 64 * 1024;

	private File source;
	private File target;

	public FileCopierRunnable(File source, File target) {
		this.source = source;
		this.target = target;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask("Copying " + source.getName(), (int) (source.length() / 1024) + 1);
		try {
			InputStream in = new FileInputStream(source);
			try {
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						monitor.worked(read / 1024);
						if (monitor.isCanceled()) {
							throw new InterruptedException();
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			throw new InvocationTargetException(ex, "Cannot copy " + source + " to " + target);
		} finally {
			monitor.done();
		}
	}
}
