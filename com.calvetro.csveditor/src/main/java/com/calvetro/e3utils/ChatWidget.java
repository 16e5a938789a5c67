/*
 * Keeps a browser-based chat panel in a tool shell pinned to the bottom-right corner of a
 * background shell. The constructor hooks the background so that moves and resizes reposition the
 * panel, iconifying hides it, deiconifying shows it again and closing the background closes the
 * panel. open() builds the shell, the browser and its page load. When the page finishes loading,
 * scripts initialise it and, outside Windows, the page calls back through onChatOpen and
 * onChatClose to switch between the full and collapsed sizes chosen by minSize.
 */
package com.calvetro.e3utils;

import com.calvetro.commons.SharedImages;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class ChatWidget {

	public static ChatWidget DEFAULT_CHATWIDGET;

	Shell background;
	
	/**
	 * Full panel size in pixels; dialogSizeMin is the collapsed size used while minSize is true.
	 */
	Point dialogSizeMax = new Point(350, 450);

	Point dialogSizeMin = new Point(75, 75);

	boolean minSize = false;

	/**
	 * Last known bounds of the background shell, refreshed by its control listener and read by
	 * reSize().
	 */
	Rectangle backgroundSize = null;

	Shell widget;

	private Browser chatBrowser;

	boolean initilzed = false;

	boolean openStatus = false;

	boolean clearChat = true;

	boolean allDeactivated = false;
	
	private String productName;
	
	private boolean isWin = false;
	
	/**
	 * productName stays null when Platform reports no product. isWin is decided once from os.name
	 * and chooses the shell style, browser engine, page and close path.
	 */
	public ChatWidget(Shell background){
		IProduct product  = Platform.getProduct();
		if(product != null){
			productName = product.getName();
		}
		this.background = background;
		backgroundSize = background.getBounds();
		dialogSizeMax = new Point(350, 450);	
		if(System.getProperty("os.name").toLowerCase().contains("win")){
			isWin = true;
		}
		// Both moves and resizes re-anchor the panel, because its position is computed from the
		// background bounds.
		background.addControlListener(new ControlListener() {   
			public void controlResized(ControlEvent e) {
				backgroundSize = background.getBounds();
				reSize();
			}
			public void controlMoved(ControlEvent e) {
				backgroundSize = background.getBounds();
				reSize();			
			}
		});
		background.addShellListener(new ShellListener() {
			boolean deiconifiedHappening = false;
			public void shellIconified(ShellEvent e) {
				if(ChatWidget.this.widget != null && !ChatWidget.this.widget.isDisposed()){
					ChatWidget.this.widget.setVisible(false);
				}
			}

			@Override
			public void shellDeiconified(ShellEvent e) {
				
				
				if(ChatWidget.this.widget != null && !ChatWidget.this.widget.isDisposed()){
					ChatWidget.this.widget.setVisible(true);
					showWidget();
				}
				
			}

			@Override
			public void shellDeactivated(ShellEvent e) {		
			}

			@Override
			public void shellClosed(ShellEvent e) {
				if(ChatWidget.this.widget != null && !ChatWidget.this.widget.isDisposed()){
					ChatWidget.this.widget.close();
				}
			}

			@Override
			public void shellActivated(ShellEvent e) {
				if(deiconifiedHappening){
					deiconifiedHappening = false;
					return;
				}
			}			
		});
	}
	private void createWidget(){
		
		// Outside Windows the shell is transparent and has no trim; on Windows it gets a close box
		// instead.
		int style = SWT.TRANSPARENT | SWT.ON_TOP | SWT.NO_TRIM | SWT.TOOL;
		if(isWin){
			style = SWT.ON_TOP | SWT.CLOSE | SWT.TOOL;
		}
		widget = new Shell(background.getDisplay(), style);
		widget.setBackground(background.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		widget.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		
		widget.setLayout(new GridLayout(1, true));
		
		// createDialogArea runs before reSize so the browser already fills the shell when it is
		// first sized and shown.
		createDialogArea(widget);
		reSize();
	}


	void reSize(){
		if(widget == null || widget.isDisposed()){
			return;
		}
		System.err.println("ReSize = backgroundSize :" + backgroundSize);
		// With background bounds x=100, y=50, 1000x800 and the full 350x450 size, the panel lands
		// at x=1000+100-350-10=740 and y=800+50-450-5=395, 10 px in from the right edge and 5 px
		// up from the bottom.
		Point dialogSize = dialogSizeMax;
		if(minSize){
			dialogSize = dialogSizeMin;
		}
		widget.setVisible(false);
		widget.setSize(dialogSize);
		// anchor the widget to the bottom-right corner of the background shell
		widget.setBounds(backgroundSize.width + backgroundSize.x - dialogSize.x - 10, backgroundSize.height + backgroundSize.y - dialogSize.y - 5 , dialogSize.x, dialogSize.y);
		widget.redraw();
		widget.setVisible(true);
		
	}

	
	/**
	 * Places the panel at the collapsed size from the current background bounds, without the hide
	 * and show that reSize performs.
	 */
	void minSize(){
		if(widget == null || widget.isDisposed()){
			return;
		}
		
		background.getLocation();
		Rectangle size = background.getBounds();
		widget.setBounds(size.width + size.x - dialogSizeMin.x - 10, size.height + size.y - dialogSizeMin.y + 5 , dialogSizeMin.x, dialogSizeMin.y);
	}
	
	/**
	 * A call while the panel exists closes it instead, so open() acts as a toggle. openStatus
	 * stays true either way, and showWidget() relies on it.
	 */
	public void open(){
		openStatus = true;
		if(widget != null && widget.isDisposed() == false){
			close();
			return;
		}
		createWidget();
		widget.open();
		if(minSize){
			openChat();
		}
		widget.setFocus();		
	}

	/**
	 * Disposes the widget and sets the field to null, so the background's listeners leave it
	 * alone and open() rebuilds it.
	 */
	public void close(){		
		if(widget == null || widget.isDisposed()){
			widget = null;
			return;
		}
		
		
		// On Windows the progress listener is detached before the browser and shell are disposed.
		// Elsewhere the browser is disposed and then the shell is closed.
		if(isWin){
			chatBrowser.removeProgressListener(progressListener);
			chatBrowser.dispose();
			widget.dispose();
			widget = null;
		}else{
			chatBrowser.dispose();
			widget.close();
			widget = null;
		}
		
	}
	protected void createDialogArea(Composite parent) {
		int style = SWT.NONE;
		
		if(isWin){
			// SWT.EDGE asks SWT for the Edge-based browser engine on Windows.
			style = SWT.EDGE;
		}
		
		chatBrowser = new Browser(parent,style);
		
		// Right-click menu on the browser; its single item closes the panel through close().
		Menu menu = new Menu(widget, SWT.POP_UP);
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("Close");
		item.setImage(SharedImages.CANCEL);
		item.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				close();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				close();
			}
		});
		
		chatBrowser.setMenu(menu);
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		chatBrowser.setLayoutData(gd);
		loadData(chatBrowser);
	}
	
	/**
	 * Acts only after open() has set openStatus; it shows, re-anchors and activates the shell.
	 */
	public void showWidget(){
		if(openStatus){
			widget.setVisible(true);
			reSize();
			widget.setActive();
		}
	}
	
	boolean loaded = false;
	ProgressListener progressListener;
	private void loadData(Browser browser){
		if(isWin){
			// The base address comes from the system property calvetro.chat.url, with a built-in
			// default; Windows loads a separate page.
			browser.setUrl(System.getProperty("calvetro.chat.url", "https://chat.example") + "/chatViewer_win.html");
		}else{
			browser.setUrl(System.getProperty("calvetro.chat.url", "https://chat.example") + "/chatViewer.html");
		}
		progressListener = new ProgressListener() {
			
			@Override
			public void completed(ProgressEvent event) {
				// completed fires on every finished page load. clearChat is reset after its first
				// use, so the page's clearChat() is sent only once per ChatWidget.
				loaded = true;
				StringBuffer script = new StringBuffer();
				script.append("init();  ");
				try {
					if(clearChat){
						eval("clearChat();");
						clearChat = false;
					}
					eval(script.toString());
					if(!isWin){
						// Outside Windows the page is asked to open the chat once its launcher
						// element appears. The Java callbacks are then registered so the page can
						// report open and close.
						eval("waitForElementToDisplay('.rw-launcher', function () {openChat();},1000, 9000);");
						createBrowserFunctions();
					}
				} catch (SWTException e) {
					e.printStackTrace();					
				}	
			}

			
			@Override
			public void changed(ProgressEvent event) {				
			}
		};
		browser.addProgressListener(progressListener);
	}
	
	static String APP_NAME_PLACEHOLDER = "__APP_NAME__";

	BrowserFunction chatCloseFunction;
	
	BrowserFunction chatOpenFunction;
	
	private void createBrowserFunctions(){
		// onChatClose disposes the panel on Windows; elsewhere it collapses the panel to
		// dialogSizeMin.
		chatCloseFunction = new BrowserFunction(chatBrowser, "onChatClose") {
			@Override
			public Object function(Object[] arguments) {
				System.err.println("onChatClose");
				if(isWin){
					close();
					return null;
				}
				minSize = true;
				reSize();
				return null;
			}
		};
		chatOpenFunction = new BrowserFunction(chatBrowser, "onChatOpen") {
			@Override
			public Object function(Object[] arguments) {
				System.err.println("onChatOpen");
				// The first onChatOpen shows a hidden shell and focuses the browser, guarded by
				// initilzed. Every call then restores the full size.
				if(!initilzed && widget.isVisible() == false){
					widget.setVisible(true);
					chatBrowser.setFocus();
					initilzed = true;			
				}
				minSize = false;
				reSize();
				
				return null;
			}
		};

	}	
	/**
	 * Script exceptions are printed and swallowed, so a failing script never reaches the caller.
	 */
	private void eval(String script){
		try{
			chatBrowser.evaluate(script);
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Called from open() when the panel was last collapsed; it asks the page to reopen the chat.
	 */
	private void openChat(){	
		if(minSize){
			minSize = true;
			reSize();
		}
		eval("openChat();");
	}
}
