/*
 * Shows KEGG pathway maps in browser tabs and saves map images to disk. getKeggsByEc looks up map
 * ids for enzyme codes in the ec2kegg table, and addPaths opens one tab per id with Back, Forward
 * and Download buttons. Download asks for a file through selectOutputFile and schedules a
 * KeggMapDownloadJob, while downloadMap copies a map's PNG to a file and reports progress.
 * createPartControl must run before addPaths, since the tabs go into the folder it creates.
 */
package com.calvetro.csveditor.views;

import com.calvetro.csveditor.jobs.keggViewer.KeggMapDownloadJob;
import com.calvetro.utils.PreferenceManager;
import com.mysql.jdbc.Connection;
import com.mysql.jdbc.PreparedStatement;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.part.ViewPart;

public class KeggViewer extends ViewPart {

	public static final String ID = "com.calvetro.gydbpro.views.KeggViewer";

	/**
	 * The host comes from the calvetro.kegg.url system property, read once at class load, with the
	 * genome.jp site as fallback; a map id is appended as the query, e.g. "map00010" gives
	 * .../kegg-bin/show_pathway?map00010.
	 */
	public static final String KEGG_URL = System.getProperty("calvetro.kegg.url", "http://www.genome.jp") + "/kegg-bin/show_pathway?";
	/**
	 * Map images are fetched as this prefix plus the id plus KEGG_EXTENSION, e.g.
	 * .../kegg/pathway/map/map00010.png.
	 */
	public static final String KEGG_DOWNLOAD = System.getProperty("calvetro.kegg.url", "http://www.genome.jp") + "/kegg/pathway/map/";
	public static final String KEGG_EXTENSION = ".png";
	
	private String defaultOutputPath = null;
	private CTabFolder cTabFolder;
	
	 
	@Override
	public void createPartControl(Composite parent) {		
		Composite composite = new Composite(parent,SWT.NONE);

		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		cTabFolder = new CTabFolder(composite, SWT.NONE);
		cTabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));					
	}
	
	@Override
	public void setFocus() {		
	}
	
	
	@SuppressWarnings("rawtypes")
	public ArrayList<String> getKeggsByEc(String[] ecs) {
		Connection con = DBConnection.getConnection();
				 		 
		ArrayList<String> listMaps = new ArrayList<String>();
		
		try {
			// With LIKE, any % or _ in an ec value acts as a wildcard; the one statement is reused
			// for every code.
			PreparedStatement pStmt = (PreparedStatement) con.prepareStatement("SELECT kegg FROM ec2kegg WHERE ec LIKE ?");								
			for (String ec : ecs) {
				pStmt.setString(1, ec);					
				ResultSet rs = pStmt.executeQuery();				
				if (rs==null) continue;
				
				// Only the first matching row is read; its kegg value is a semicolon-separated
				// list, so "map00010;;map00020" adds two ids and empty entries are dropped. Ids
				// are not deduplicated across codes.
				if (rs.next()) {
					String res = rs.getString(1);					
					if (res==null || res.equals("NULL")) continue;
					String[] tokens = res.split(";");
					for (String token : tokens) {
						if (token.length()>0) {
							listMaps.add(token);							
						}
					}															
				}
			} 
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			 // The connection is closed on every path, including after a SQLException, which
			 // leaves the list holding whatever was found before it.
			 try {
				 if (con != null) {
					 con.close();
				 }			             					 
		     } catch (SQLException e) {
		    	 e.printStackTrace();
		     } 
		}					
		
		return listMaps;
	}
	
	public void addPaths(String[] paths) {
		// Each id gets its own tab, browser and listeners; the listeners capture that tab's
		// browser and id, so the buttons act only on their own tab.
		for (final String p : paths) {			
			final CTabItem tabItem = new CTabItem(cTabFolder, SWT.NONE);
			tabItem.setShowClose(true);
			tabItem.setText(p);
			
			final Composite composite = new Composite(cTabFolder,SWT.NONE);

			composite.setLayout(new GridLayout(1, false));
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));
			
			ToolBar toolBar = new ToolBar(composite, SWT.WRAP);
			
			final ToolItem menuBack = new ToolItem(toolBar, SWT.PUSH);
		    menuBack.setText("Back");
		    
		    final ToolItem menuForward = new ToolItem(toolBar, SWT.PUSH);
		    menuForward.setText("Forward");
		    
		    final ToolItem menuDownload = new ToolItem(toolBar, SWT.PUSH);
		    menuDownload.setText("Download map");
		    
		    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		    gd.grabExcessHorizontalSpace = true; 
		    toolBar.setLayoutData(gd);
		   
			
			final Browser browser = new Browser(composite, SWT.NONE);
			browser.setUrl(KEGG_URL + p.toLowerCase());			
			browser.setLayoutData(new GridData(GridData.FILL_BOTH));
			
			
			menuBack.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					browser.back();
					
				}
				
			});
			
			menuForward.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					browser.forward();
					
				}
				
			});
			
			menuDownload.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					String output =  selectOutputFile(browser, p.toLowerCase());
					
					if (output == null) return;
					
					KeggMapDownloadJob job = new KeggMapDownloadJob("KEGG Viewer", p.toLowerCase(), output);
					// setUser(true) marks the job as user-initiated, so the workbench shows its
					// progress to the user.
					job.setUser(true);
					job.schedule();
					
				}
				
			});
			
			

			tabItem.setControl(composite);
			
			// Selecting each new tab in turn leaves the tab for the last path in the array in
			// front.
			cTabFolder.showItem(tabItem);
			cTabFolder.setSelection(tabItem);			
									
		}
	}
	
	public boolean downloadMap(String mapId, String outputFile,IProgressMonitor monitor) {
		
		if (outputFile==null) return false;
		
		URL url;
		try {
			url = new URL(KeggViewer.KEGG_DOWNLOAD + mapId + KeggViewer.KEGG_EXTENSION);
			URLConnection connection = url.openConnection();

			int contentLength = -1;
					
			// A length that cannot be read falls back to -1, which equals
			// IProgressMonitor.UNKNOWN, so the progress runs without a known total.
			try {
				contentLength = connection.getContentLength();
				
			} catch (Exception e) {
				contentLength = -1;
			}
			
			if (monitor != null) {
				monitor.beginTask("Download KEGG map", contentLength);
			}
			
			InputStream in = url.openStream();
			try {
		    OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
		    try {
		    int byteRead;
		    
		    // Bytes are copied one at a time and each reports one unit of work, so the units add
		    // up to the content length.
		    while ((byteRead=in.read())!=-1) {
		    	out.write(byteRead);
		    	if (monitor!=null) {
		    		monitor.worked(1);
		    	}
		    }
		    
		    } finally {
		    // The nested finally blocks close the file before the input stream, and each one is
		    // closed even if the copy fails.
		    out.close();
		    }
			} finally {
			in.close();
			}
			
			if (monitor!=null) {
				monitor.done();
			}
		    
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	
	/**
	 * The first call starts in the "workspace" preference folder. Later calls start in the last
	 * chosen folder. The default name is the map id plus ".png", e.g. "map00010.png".
	 */
	private String selectOutputFile(Browser browser, String mapId) {
		FileDialog dialog = new FileDialog(browser.getShell(), SWT.SAVE);				
		
		if (defaultOutputPath == null) {
			defaultOutputPath = PreferenceManager.getInstance().get("workspace", "");												
		}			
		
		dialog.setFilterPath(defaultOutputPath);
		
		dialog.setFileName(mapId + KeggViewer.KEGG_EXTENSION);
		
		String res = dialog.open();
		
		if (res==null) return null;
		
		// The folder is remembered only when a file was chosen; a cancel leaves the previous
		// folder.
		defaultOutputPath = dialog.getFilterPath();
				
		return res;
	}
}
