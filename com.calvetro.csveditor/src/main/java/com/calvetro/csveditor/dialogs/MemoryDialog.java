/*
 * Builds a warning dialog that reports the configured memory size and a record count and explains
 * how to raise the -Xmx setting. It also offers a link that opens the application's home location.
 * open() returns OK when the user picks "Ignore and continue anyway" and CANCEL for the default
 * "Close" button.
 */
package com.calvetro.csveditor.dialogs;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Warns that the configured memory may be too small for the worksheet
 * and points to the configuration file where it can be raised.
 */

public class MemoryDialog extends Dialog {

	private int memory = 0;
	private int lineCount = 0;
	/**
	 * Groups thousands by the default locale; in an English locale 1500 prints as 1,500.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");

	public MemoryDialog(Shell parentShell, int memory, int lineCount) {
		super(parentShell);
		this.memory = memory;
		this.lineCount = lineCount;
	}

	protected Control createDialogArea(Composite parent) {

		Composite compositeParent = (Composite) super.createDialogArea(parent);

		compositeParent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.FILL_VERTICAL));

		Composite composite = new Composite(compositeParent, SWT.NONE);
		composite.setLayout(new GridLayout(1,false));


		
		getShell().setText("Memory configuration");

		try{

			// The home location is read as a URL. If it does not parse, the catch below skips both
			// the message and the link, and only an empty area is shown.
			final URL url = new URL(System.getProperty("eclipse.home.location"));
			Link link = new Link (composite, SWT.NONE);
			link.setText(
					"The current memory configuration ("+decimalFormat.format(memory)+"MB) " +
					"may be insufficient for opening a worksheet containing \n"+
					"more than "+decimalFormat.format(lineCount)+" records.\n\n" +
					"Please, <a>click here to edit the configuration file " +
					"named GPRO.ini</a> to allocate a larger memory size \n" +
					"depending on your system's physical available memory.\n\n" +
					"You can edit the -XmxNNm parameter, where NN represents the " +
					"maximum amount of memory (in MB) \n" +
					"assigned to this application.\n\n" + 
					"Suggested values are:\n" + 
					"    >10.000 sequences => -Xmx512m\n" + 
					"    >30.000 sequences => -Xmx1000m\n" + 
					"    >50.000 sequences => -Xmx2000m\n" + 
					"    >80.000 sequences => -Xmx3000m\n\n" + 		
					"Larger memory sizes than 4.000MB can only be set in 64 bit " +
					"operating systems.\n\n" + 		
					"Finally, you must restart the GPRO application for " +
					"applying your new settings."

			);
			link.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					try{
						// Opens the path part of the home URL. If that launch reports failure or
						// throws, the raw property string is tried instead.
						if(!Program.launch(url.getPath())){
							Program.launch(System.getProperty("eclipse.home.location"));
						}
					}catch(Exception ex){
						try{
							Program.launch(System.getProperty("eclipse.home.location"));
						}catch(Exception ex2){
							ex2.printStackTrace();
						}
						ex.printStackTrace();
					}
				}
			});

		}catch(MalformedURLException e1){
			e1.printStackTrace();
		}

		return compositeParent;

	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, "Ignore and continue anyway", false);
		// CANCEL is the default button, so pressing Enter closes the dialog rather than
		// continuing.
		createButton(parent, CANCEL, "Close", true);

	} 


}
