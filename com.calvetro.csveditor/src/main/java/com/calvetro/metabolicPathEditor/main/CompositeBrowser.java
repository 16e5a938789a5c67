/*
 * Shows a pathway map image inside an embedded SWT Browser. setMap looks for "<project path>/<map
 * id>.png". If that file is missing, it downloads the map through KeggViewer under a cancelable
 * progress dialog, passing along the pathway's matching enzymes. It then points the browser at the
 * file's URL. The project path comes from the main composite reached through the owning
 * CompositeForm.
 */
package com.calvetro.metabolicPathEditor.main;

import com.calvetro.metabolicPathEditor.data.EnzymePathway;
import com.calvetro.metabolicPathEditor.data.KeggViewer;
import com.calvetro.metabolicPathEditor.data.SequenceEnzyme;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class CompositeBrowser  extends Composite{

	private Browser browser;
	private File workspaceDirectory;
	private CompositeForm compositeForm;

	public CompositeBrowser(Composite parent, int style, CompositeForm compositeForm) {
		super(parent, style);
		setLayout(new FillLayout());
		browser = new Browser(this ,SWT.NONE);		
		this.compositeForm = compositeForm;
		this.workspaceDirectory = compositeForm.getWorkspaceDirectory();
	}

	/**
	 * A failed or cancelled download leaves this method through the exception thrown by the
	 * dialog, so the browser is not updated in that case.
	 */
	public void setMap(final EnzymePathway pathway) throws InvocationTargetException, InterruptedException {
		
		final List<SequenceEnzyme> model = pathway.getMatchingEnzymes();
		
		String map = pathway.getMapID(); 
		final File imageFile = new File(compositeForm.getMetabolicView().getProjectPath() + File.separator + map + ".png");
		if (!imageFile.exists()) {
			// With fork true, the runnable runs outside the UI thread while the dialog blocks here
			// until it ends; errors are wrapped in InvocationTargetException so the dialog passes
			// them back to this caller.
			new ProgressMonitorDialog(getShell()).run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("Download KEGG map", IProgressMonitor.UNKNOWN);
					monitor.subTask("Downloading map: " + map);
					try {
						downloadMap(map, imageFile, model);
					} catch (Exception e) {
						e.printStackTrace();
						System.err.println("Cannot download image map");
						throw new InvocationTargetException(e);
					} finally {
						monitor.done();
					}
				}
			});
		}


		// Reached when the file already existed or the download returned normally.
		try {
			browser.setUrl(imageFile.toURI().toURL().toString());
		} catch (MalformedURLException e) {
			throw new InvocationTargetException(e);
		}
	}
	

	/**
	 * Recovers the map id by stripping ".png" from the file name and uses the file's folder as the
	 * download target.
	 */
	public void downloadMap(String map, File imageFile, List<SequenceEnzyme> model) throws Exception {
		KeggViewer keggViewer = new KeggViewer();
		keggViewer.downloadMap(imageFile.getName().replaceAll(".png", ""), imageFile.getParent(), model );
	}
}
