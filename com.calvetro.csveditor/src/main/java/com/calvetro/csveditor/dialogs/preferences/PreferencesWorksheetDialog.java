/*
 * Builds a dialog where the user picks the worksheet font family, style and size, stored under
 * three preference keys. createDialogArea fills the font combos and preselects them from the
 * stored preferences. Where a preference is unset, it falls back to the system font, style index 0
 * and "10pt". A restore button writes those defaults back at once. On OK the selections are saved,
 * and each open CSV editor instance reloads its default font before the dialog closes. The style
 * is stored as the combo's index in string form, not as its label.
 */
package com.calvetro.csveditor.dialogs.preferences;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.utils.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;

public class PreferencesWorksheetDialog extends TitleAreaDialog {

	private Combo comboFamily;
	private Combo comboSize;
	private Combo comboStyle;
	private Button buttonRestore;

	public PreferencesWorksheetDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(
				new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
						| GridData.GRAB_VERTICAL));

		// Single-column grid with 20-pixel margins, so the font group and the restore button stack
		// vertically in creation order.
		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		GridData layoutData = new GridData();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		// The group is created before the button so that it sits above it in the one-column
		// layout.
		createGroupFont(composite, SWT.NONE);

		// Create restore button
		buttonRestore = new Button(composite, SWT.NONE);
		buttonRestore.setText("Restore default settings");
		layoutData = new GridData();
		layoutData.verticalIndent = 20;
		buttonRestore.setLayoutData(layoutData);

		// Runs after the widgets exist because initDialog uses the shell and addListeners uses
		// buttonRestore.
		initDialog();
		addListeners();

		return compositeParent;
	}

	private void initDialog() {
		setTitle("Worksheet preferences");
		setMessage("Set preferences for worksheets");
		getShell().setText("Worksheet preferences");
	}

	private void addListeners() {
		buttonRestore.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				restoreDefaultSettings();
			}
		});
	}

	private Group createGroupFont(Composite parent, int style) {
		// Create the font group
		Group composite = new Group(parent, style);
		GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);
		composite.setText("Font");

		Label labelFamily = new Label(composite, SWT.NONE);
		labelFamily.setText("Font family:");
		comboFamily = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Asks for scalable fonts. The same family name comes back once per face, for example
		// regular and bold, so names go through a set to drop duplicates and are then sorted
		// alphabetically.
		FontData[] fontList = getShell().getDisplay().getFontList(null, true);
		Set<String> fontSet = new HashSet<String>();
		for (FontData fd : fontList) {
			fontSet.add(fd.getName());
		}
		String[] fontNames = fontSet.toArray(new String[fontSet.size()]);
		Arrays.sort(fontNames);
		comboFamily.setItems(fontNames);

		Label labelStyle = new Label(composite, SWT.NONE);
		labelStyle.setText("Font style:");
		comboStyle = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboStyle.setItems(new String[] { "Regular", "Bold", "Italics" });

		Label labelSize = new Label(composite, SWT.NONE);
		labelSize.setText("Font size:");
		comboSize = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboSize.setItems(new String[] { "8pt", "10pt", "12pt", "14pt", "18pt", "24pt", "30pt" });

		// Retrieve user's preferences and select them
		String fontFamily = PreferenceManager.getInstance().get("worksheetFontFamily", "");
		String fontStyle = PreferenceManager.getInstance().get("worksheetFontStyle", "");
		String fontSize = PreferenceManager.getInstance().get("worksheetFontSize", "");
		initializeFontValues(fontFamily, fontStyle, fontSize);

		return composite;
	}

	/**
	 * Selects the given values in the three combos, replacing empty arguments with defaults first.
	 * It is shared by initial loading and by restoring defaults.
	 */
	private void initializeFontValues(String fontName, String style, String size) {

		// Set system's default font
		if (fontName.isEmpty()) {
			fontName = Display.getDefault().getSystemFont().getFontData()[0].getName();
		}

		// Initialize family
		if (!fontName.isEmpty()) {
			int i = 0;
			// Case-insensitive linear search. If no family matches, nothing is selected, and
			// saveFont will then skip saving altogether.
			while (i < comboFamily.getItemCount() && !comboFamily.getItem(i).equalsIgnoreCase(fontName)) {
				i++;
			}
			if (i < comboFamily.getItemCount()) {
				comboFamily.select(i);
			}
		}

		// Initialize style
		if (style.isEmpty()) {
			style = "0";
		}
		// The style string is read as a combo index, so "1" selects Bold. A stored value that is
		// not numeric makes parseInt throw NumberFormatException.
		comboStyle.select(Integer.parseInt(style));

		// Initialize size
		if (size.isEmpty()) {
			size = "10pt";
		}
		boolean found = false;
		// The search stops at the first case-insensitive match, for example "12PT" selects "12pt".
		for (int i = 0; i < comboSize.getItemCount() && !found; i++) {
			if (comboSize.getItem(i).equalsIgnoreCase(String.valueOf(size))) {
				found = true;
				comboSize.select(i);
			}
		}
		// An unlisted size such as "16pt" falls back to the first item, "8pt", not to the "10pt"
		// default.
		if (!found) {
			comboSize.select(0);
		}
	}

	/**
	 * Writes the defaults to the preferences immediately, so pressing Cancel afterwards does not
	 * undo them. The combos are then resynced with the same values.
	 */
	private void restoreDefaultSettings() {
		PreferenceManager
				.getInstance().put("worksheetFontFamily",
						Display.getDefault().getSystemFont().getFontData()[0].getName());
		PreferenceManager.getInstance().put("worksheetFontStyle", "0");
		PreferenceManager.getInstance().put("worksheetFontSize", "10pt");
		initializeFontValues(Display.getDefault().getSystemFont().getFontData()[0].getName(), "0", "10pt");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {
		// Save selected font
		saveFont();
		
		// Apply selected font
		applySelectionToWorksheets();
		
		// Call super
		super.okPressed();
	}

	/**
	 * Saves all three values or none. If any combo has no selection, nothing is written.
	 */
	private void saveFont() {
		if (comboFamily.getSelectionIndex() == -1 || comboStyle.getSelectionIndex() == -1
				|| comboSize.getSelectionIndex() == -1) {
			return;
		}
		String family = comboFamily.getItem(comboFamily.getSelectionIndex());
		int style = comboStyle.getSelectionIndex();
		String size = comboSize.getItem(comboSize.getSelectionIndex());
		PreferenceManager.getInstance().put("worksheetFontFamily", family);
		PreferenceManager.getInstance().put("worksheetFontStyle", String.valueOf(style));
		PreferenceManager.getInstance().put("worksheetFontSize", size);
	}

	/**
	 * Only editors already instantiated are updated, because getEditor(false) does not restore
	 * editors that are not yet loaded. A null result from the lookup means there is nothing to
	 * update.
	 */
	private void applySelectionToWorksheets() {
		IEditorReference[] editorReferences = WorkspaceUtils
				.getEditorReference("com.calvetro.csveditor.editors.CSVEditor");
		if (editorReferences == null) {
			return;
		}
		for (IEditorReference ref : editorReferences) {
			CSVEditor editor = (CSVEditor) ref.getEditor(false);
			// Editors not yet restored have no instance to update
			if (editor != null) {
				editor.loadDefaultFont();
			}
		}
	}

}
