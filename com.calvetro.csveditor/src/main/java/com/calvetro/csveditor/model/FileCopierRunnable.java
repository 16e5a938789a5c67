/*
 * Runs a single file copy under a progress monitor and turns a copy failure into an
 * InvocationTargetException that names both files.
 */
package com.calvetro.csveditor.model;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Copies one file over another.
 */
public class FileCopierRunnable implements IRunnableWithProgress {

	private File source;
	private File target;

	public FileCopierRunnable(File source, File target) {
		this.source = source;
		this.target = target;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// The total is UNKNOWN because the one copyFile call reports no progress, so the monitor
		// is never advanced by worked.
		monitor.beginTask("Copying " + source.getName(), IProgressMonitor.UNKNOWN);
		try {
			FileUtils.copyFile(source, target);
		} catch (IOException ex) {
			throw new InvocationTargetException(ex, "Cannot copy " + source + " to " + target);
		} finally {
			// Runs on success and on failure, so the task always ends.
			monitor.done();
		}
	}
}
