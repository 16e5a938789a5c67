/*
 * Shows a modal dialog with one label and text box per evidence-code weight, nineteen in all, laid
 * out as rows of a two-column grid. The boxes are first filled from the shared static MAP_WEIGHTS
 * map and then overwritten by loadPreferences, which takes each stored preference and falls back
 * to the map when none is stored. On OK, run parses every box into MAP_WEIGHTS and then calls
 * savePreferences, which stores only the values between 0 and 1 under keys prefixed with "EC_".
 * getEcWeightValues is public and static, so other code can read the effective weights without
 * opening the dialog.
 */
package com.calvetro.metabolicPathEditor.main;

import static com.calvetro.metabolicPathEditor.main.CompositePathway.MAP_WEIGHTS;

import com.calvetro.utils.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EcWeightDialog extends TitleAreaDialog {

	/**
	 * One input box per weight code. Each is created in createDialogArea and read again by run and
	 * savePreferences, so these fields are only usable after createDialogArea and before close()
	 * disposes the widgets.
	 */
	private Text textEXP;
	private Text textIDA;
	private Text textIPI;
	private Text textIMP;
	private Text textIGI;
	private Text textIEP;
	private Text textISS;
	private Text textISO;
	private Text textISA;
	private Text textISM;
	private Text textIGC;
	private Text textRCA;
	private Text textTAS;
	private Text textNAS;
	private Text textIC;
	private Text textND;
	private Text textIEA;
	private Text textNR;
	private Text textIBA;
	/**
	 * Width hint, in pixels, given to every text box so that all boxes in the grid line up at the
	 * same width.
	 */
	private final int TEXT_WIDTH = 150;

	public EcWeightDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public void create() {
		// The title area only exists once super.create() has built the dialog contents, so the
		// title and message are set after it.
		super.create();
		setTitle("Evidence code weights");
		setMessage("Set custom values for evidence code weights");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The superclass returns its own dialog-area Composite, and the rows are added to a child
		// of it.
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		getShell().setText("Evidence code weights");
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite composite = new Composite(compositeParent, SWT.NONE);
		// With two columns, each Label followed by its Text fills one row, so every pair must be
		// created label first and then text; adding an odd widget would shift all later pairs.
		composite.setLayout(new GridLayout(2, false));
		// EXP
		Label labelEXP = new Label(composite, SWT.NONE);
		labelEXP.setText("EXP");
		textEXP = new Text(composite, SWT.BORDER | SWT.WRAP);
		// Every code must already be a key in MAP_WEIGHTS; otherwise get returns null and toString
		// throws NullPointerException, and the dialog cannot open.
		textEXP.setText(MAP_WEIGHTS.get("EXP").toString());
		// Each control gets its own GridData instance, because SWT layout data must not be shared
		// between controls.
		GridData layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textEXP.setLayoutData(layoutData);
		// IDA
		Label labelIDA = new Label(composite, SWT.NONE);
		labelIDA.setText("IDA");
		textIDA = new Text(composite, SWT.BORDER | SWT.WRAP);
		textIDA.setText(MAP_WEIGHTS.get("IDA").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textIDA.setLayoutData(layoutData);
		// IPI
		Label labelIPI = new Label(composite, SWT.NONE);
		labelIPI.setText("IPI");
		textIPI = new Text(composite, SWT.BORDER | SWT.WRAP);
		textIPI.setText(MAP_WEIGHTS.get("IPI").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textIPI.setLayoutData(layoutData);
		// IMP
		Label labelIMP = new Label(composite, SWT.NONE);
		labelIMP.setText("IMP");
		textIMP = new Text(composite, SWT.BORDER | SWT.WRAP);
		textIMP.setText(MAP_WEIGHTS.get("IMP").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textIMP.setLayoutData(layoutData);
		// IGI
		Label labelIGI = new Label(composite, SWT.NONE);
		labelIGI.setText("IGI");
		textIGI = new Text(composite, SWT.BORDER | SWT.WRAP);
		textIGI.setText(MAP_WEIGHTS.get("IGI").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textIGI.setLayoutData(layoutData);
		// IEP
		Label labelIEP = new Label(composite, SWT.NONE);
		labelIEP.setText("IEP");
		textIEP = new Text(composite, SWT.BORDER | SWT.WRAP);
		textIEP.setText(MAP_WEIGHTS.get("IEP").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textIEP.setLayoutData(layoutData);
		// ISS
		Label labelISS = new Label(composite, SWT.NONE);
		labelISS.setText("ISS");
		textISS = new Text(composite, SWT.BORDER | SWT.WRAP);
		textISS.setText(MAP_WEIGHTS.get("ISS").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textISS.setLayoutData(layoutData);
		// ISO
		Label labelISO = new Label(composite, SWT.NONE);
		labelISO.setText("ISO");
		textISO = new Text(composite, SWT.BORDER | SWT.WRAP);
		textISO.setText(MAP_WEIGHTS.get("ISO").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textISO.setLayoutData(layoutData);
		// ISA
		Label labelISA = new Label(composite, SWT.NONE);
		labelISA.setText("ISA");
		textISA = new Text(composite, SWT.BORDER | SWT.WRAP);
		textISA.setText(MAP_WEIGHTS.get("ISA").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textISA.setLayoutData(layoutData);
		// ISM
		Label labelISM = new Label(composite, SWT.NONE);
		labelISM.setText("ISM");
		textISM = new Text(composite, SWT.BORDER | SWT.WRAP);
		textISM.setText(MAP_WEIGHTS.get("ISM").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textISM.setLayoutData(layoutData);
		// IGC
		Label labelIGC = new Label(composite, SWT.NONE);
		labelIGC.setText("IGC");
		textIGC = new Text(composite, SWT.BORDER | SWT.WRAP);
		textIGC.setText(MAP_WEIGHTS.get("IGC").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textIGC.setLayoutData(layoutData);
		// RCA
		Label labelRCA = new Label(composite, SWT.NONE);
		labelRCA.setText("RCA");
		textRCA = new Text(composite, SWT.BORDER | SWT.WRAP);
		textRCA.setText(MAP_WEIGHTS.get("RCA").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textRCA.setLayoutData(layoutData);
		// TAS
		Label labelTAS = new Label(composite, SWT.NONE);
		labelTAS.setText("TAS");
		textTAS = new Text(composite, SWT.BORDER | SWT.WRAP);
		textTAS.setText(MAP_WEIGHTS.get("TAS").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textTAS.setLayoutData(layoutData);
		// NAS
		Label labelNAS = new Label(composite, SWT.NONE);
		labelNAS.setText("NAS");
		textNAS = new Text(composite, SWT.BORDER | SWT.WRAP);
		textNAS.setText(MAP_WEIGHTS.get("NAS").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textNAS.setLayoutData(layoutData);
		// IC
		Label labelIC = new Label(composite, SWT.NONE);
		labelIC.setText("IC");
		textIC = new Text(composite, SWT.BORDER | SWT.WRAP);
		textIC.setText(MAP_WEIGHTS.get("IC").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textIC.setLayoutData(layoutData);
		// ND
		Label labelND = new Label(composite, SWT.NONE);
		labelND.setText("ND");
		textND = new Text(composite, SWT.BORDER | SWT.WRAP);
		textND.setText(MAP_WEIGHTS.get("ND").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textND.setLayoutData(layoutData);
		// IEA
		Label labelIEA = new Label(composite, SWT.NONE);
		labelIEA.setText("IEA");
		textIEA = new Text(composite, SWT.BORDER | SWT.WRAP);
		textIEA.setText(MAP_WEIGHTS.get("IEA").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textIEA.setLayoutData(layoutData);
		// NR
		Label labelNR = new Label(composite, SWT.NONE);
		labelNR.setText("NR");
		textNR = new Text(composite, SWT.BORDER | SWT.WRAP);
		textNR.setText(MAP_WEIGHTS.get("NR").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textNR.setLayoutData(layoutData);
		// IBA
		Label labelIBA = new Label(composite, SWT.NONE);
		labelIBA.setText("IBA");
		textIBA = new Text(composite, SWT.BORDER | SWT.WRAP);
		textIBA.setText(MAP_WEIGHTS.get("IBA").toString());
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		// Last row; a new code needs a field, a row here, and matching lines in addListeners, run,
		// savePreferences, loadPreferences and getEcWeightValues.
		textIBA.setLayoutData(layoutData);


		// This replaces the MAP_WEIGHTS text set above with the stored preference wherever one
		// exists, so the boxes show stored values first.
		loadPreferences();
		// Listeners are added only after the initial texts are set, because SWT also sends verify
		// events for setText calls made in code.
		addListeners();
		return compositeParent;
	}

	/**
	 * Adds listeners to this dialog
	 */
	private void addListeners() {
		// A box left out of this array gets no verify listener, so the array must list every
		// field.
		Text[] arrayValues = {textEXP
				,textIDA
				,textIPI
				,textIMP
				,textIGI
				,textIEP
				,textISS
				,textISO
				,textISA
				,textISM
				,textIGC
				,textRCA
				,textTAS
				,textNAS
				,textIC
				,textND
				,textIEA
				,textNR
				,textIBA};


		for (Text t : arrayValues) {
			// Each box gets its own listener instance, built with that box.
			t.addVerifyListener(new MetabolicKeyListener(t));
		}

	}

	/**
	 * Is called on Ok button pressed
	 */
	@Override
	protected void okPressed() {
		// run() reads the Text widgets, so it must come before close(), which disposes them. A
		// field that is not a number puts the weights back as they were and keeps the dialog open.
		Map<String, Float> weights = new HashMap<String, Float>(MAP_WEIGHTS);
		try {
			run();
		} catch (NumberFormatException e) {
			// Restoring from the copy undoes the puts that run made before the failing field; the
			// values parsed after it were never put.
			MAP_WEIGHTS.putAll(weights);
			// The error text replaces the message in the title area, and returning here skips
			// close(), so the user can correct the box and press OK again.
			setErrorMessage("Weights must be numbers");
			return;
		}
		// Reached only when every box parsed. Values outside 0 to 1 are still in MAP_WEIGHTS at
		// this point, even though savePreferences did not store them.
		close();
	}

	/**
	 * Extracts values from dialog fields, stores them as the current weights and saves them to the preferences.
	 */
	private void run() {
		// associate each text box with the corresponding weight to modify and the
		// associated EC
		MAP_WEIGHTS.put("EXP", Float.parseFloat(textEXP.getText()));
		// Each parseFloat throws NumberFormatException on empty or non-numeric text, and run()
		// does not catch it, so savePreferences is not called; okPressed undoes the puts made
		// before the failing field.
		MAP_WEIGHTS.put("IDA", Float.parseFloat(textIDA.getText()));
		// Float.parseFloat trims surrounding whitespace and accepts forms such as " 0.5", "5e-1"
		// or "NaN"; for example, "0.25" puts 0.25f under "IPI".
		MAP_WEIGHTS.put("IPI", Float.parseFloat(textIPI.getText()));
		MAP_WEIGHTS.put("IMP", Float.parseFloat(textIMP.getText()));
		MAP_WEIGHTS.put("IGI", Float.parseFloat(textIGI.getText()));
		MAP_WEIGHTS.put("IEP", Float.parseFloat(textIEP.getText()));
		MAP_WEIGHTS.put("ISS", Float.parseFloat(textISS.getText()));
		MAP_WEIGHTS.put("ISO", Float.parseFloat(textISO.getText()));
		MAP_WEIGHTS.put("ISA", Float.parseFloat(textISA.getText()));
		MAP_WEIGHTS.put("ISM", Float.parseFloat(textISM.getText()));
		MAP_WEIGHTS.put("IGC", Float.parseFloat(textIGC.getText()));
		MAP_WEIGHTS.put("RCA", Float.parseFloat(textRCA.getText()));
		MAP_WEIGHTS.put("TAS", Float.parseFloat(textTAS.getText()));
		MAP_WEIGHTS.put("NAS", Float.parseFloat(textNAS.getText()));
		MAP_WEIGHTS.put("IC", Float.parseFloat(textIC.getText()));
		MAP_WEIGHTS.put("ND", Float.parseFloat(textND.getText()));
		MAP_WEIGHTS.put("IEA", Float.parseFloat(textIEA.getText()));
		MAP_WEIGHTS.put("NR", Float.parseFloat(textNR.getText()));
		// Puts happen in this fixed order, so a failure in one box leaves the boxes above it
		// already written into MAP_WEIGHTS until okPressed restores them.
		MAP_WEIGHTS.put("IBA", Float.parseFloat(textIBA.getText()));

		// This runs only when all nineteen parses succeeded. It reads the text boxes again rather
		// than MAP_WEIGHTS.
		savePreferences();
	}

	/**
	 * Writes each box to the preference store under "EC_" plus its code, but only when the parsed
	 * value lies in the inclusive range 0 to 1. Each box has its own try block, so an exception
	 * for one code is printed and the remaining codes are still saved. A value out of range leaves
	 * the previously stored preference unchanged. For example, with "0.8" stored for EC_EXP and
	 * "2" typed, MAP_WEIGHTS holds 2.0 for this session, but the next dialog shows 0.8 again.
	 */
	private void savePreferences() {
		try {
			// Both ends are inclusive: "0" and "1" are saved, "1.5" and "-0.1" are not, and "NaN"
			// fails both comparisons, so it is not saved either.
			if (Float.parseFloat(textEXP.getText()) >= 0 && Float.parseFloat(textEXP.getText()) <= 1) {
				// The raw text is stored, not the parsed float, so "5e-1" is kept as typed and
				// read back in that form by getEcWeightValues.
				PreferenceManager.getInstance().put("EC_EXP", textEXP.getText());
			}
		} catch (Exception e) {
			// Exceptions from parsing or from the preference store are only printed, and saving
			// goes on with the next code.
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textIDA.getText()) >= 0 && Float.parseFloat(textIDA.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_IDA", textIDA.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textIPI.getText()) >= 0 && Float.parseFloat(textIPI.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_IPI", textIPI.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textIMP.getText()) >= 0 && Float.parseFloat(textIMP.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_IMP", textIMP.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textIGI.getText()) >= 0 && Float.parseFloat(textIGI.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_IGI", textIGI.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textIEP.getText()) >= 0 && Float.parseFloat(textIEP.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_IEP", textIEP.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textISS.getText()) >= 0 && Float.parseFloat(textISS.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_ISS", textISS.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textISO.getText()) >= 0 && Float.parseFloat(textISO.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_ISO", textISO.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textISA.getText()) >= 0 && Float.parseFloat(textISA.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_ISA", textISA.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textISM.getText()) >= 0 && Float.parseFloat(textISM.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_ISM", textISM.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textIGC.getText()) >= 0 && Float.parseFloat(textIGC.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_IGC", textIGC.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textRCA.getText()) >= 0 && Float.parseFloat(textRCA.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_RCA", textRCA.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textTAS.getText()) >= 0 && Float.parseFloat(textTAS.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_TAS", textTAS.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textNAS.getText()) >= 0 && Float.parseFloat(textNAS.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_NAS", textNAS.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textIC.getText()) >= 0 && Float.parseFloat(textIC.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_IC", textIC.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textND.getText()) >= 0 && Float.parseFloat(textND.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_ND", textND.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textIEA.getText()) >= 0 && Float.parseFloat(textIEA.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_IEA", textIEA.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textNR.getText()) >= 0 && Float.parseFloat(textNR.getText()) <= 1) {
				PreferenceManager.getInstance().put("EC_NR", textNR.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Float.parseFloat(textIBA.getText()) >= 0 && Float.parseFloat(textIBA.getText()) <= 1) {
				// Same range rule for the last code. After this method returns, okPressed closes
				// the dialog.
				PreferenceManager.getInstance().put("EC_IBA", textIBA.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the evidence code weights from the preference store into the dialog fields
	 */
	private void loadPreferences() {
		// Every code is present in the returned map, either from preferences or from MAP_WEIGHTS,
		// so none of the setText calls below receives null.
		Map<String, String> hashValues = getEcWeightValues();

		// A stored value is shown exactly as it was saved, which may differ in form from the
		// float's own text, for example "5e-1" rather than "0.5".
		textEXP.setText(hashValues.get("EXP"));
		textIDA.setText(hashValues.get("IDA"));
		textIPI.setText(hashValues.get("IPI"));
		textIMP.setText(hashValues.get("IMP"));
		textIGI.setText(hashValues.get("IGI"));
		textIEP.setText(hashValues.get("IEP"));
		textISS.setText(hashValues.get("ISS"));
		textISO.setText(hashValues.get("ISO"));
		textISA.setText(hashValues.get("ISA"));
		textISM.setText(hashValues.get("ISM"));
		textIGC.setText(hashValues.get("IGC"));
		textRCA.setText(hashValues.get("RCA"));
		textTAS.setText(hashValues.get("TAS"));
		textNAS.setText(hashValues.get("NAS"));
		textIC.setText(hashValues.get("IC"));
		textND.setText(hashValues.get("ND"));
		textIEA.setText(hashValues.get("IEA"));
		textNR.setText(hashValues.get("NR"));
		textIBA.setText(hashValues.get("IBA"));
	}

	/**
	 * Builds a map from each code to the text of its effective weight. A non-empty preference
	 * stored under "EC_" plus the code wins; otherwise the current MAP_WEIGHTS value is turned
	 * into text. The preference store is queried up to three times per code. The fallback follows
	 * MAP_WEIGHTS as changed by run in this session, including out-of-range values that were never
	 * saved. Like the dialog, it requires every code to be a key in MAP_WEIGHTS.
	 */
	public static Map<String, String> getEcWeightValues() {
		Map<String, String> mapEcWeights = new HashMap<String, String>();

		// The default "" makes a missing preference look empty, and the null test also covers a
		// store that returns null, so both cases take the fallback branch.
		if ((PreferenceManager.getInstance().get("EC_EXP", "") != null) && (PreferenceManager.getInstance().get("EC_EXP","").length() > 0)) {
			mapEcWeights.put("EXP", PreferenceManager.getInstance().get("EC_EXP","") );
		} else {
			// For example, with no EC_EXP stored and MAP_WEIGHTS holding 1.0f for "EXP", the value
			// put is "1.0".
			mapEcWeights.put("EXP",MAP_WEIGHTS.get("EXP").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_IDA", "") != null) && (PreferenceManager.getInstance().get("EC_IDA","").length() > 0)) {
			mapEcWeights.put("IDA", PreferenceManager.getInstance().get("EC_IDA","") );
		} else {
			mapEcWeights.put("IDA",MAP_WEIGHTS.get("IDA").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_IPI", "") != null) && (PreferenceManager.getInstance().get("EC_IPI","").length() > 0)) {
			mapEcWeights.put("IPI", PreferenceManager.getInstance().get("EC_IPI","") );
		} else {
			mapEcWeights.put("IPI",MAP_WEIGHTS.get("IPI").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_IMP", "") != null) && (PreferenceManager.getInstance().get("EC_IMP","").length() > 0)) {
			mapEcWeights.put("IMP", PreferenceManager.getInstance().get("EC_IMP","") );
		} else {
			mapEcWeights.put("IMP",MAP_WEIGHTS.get("IMP").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_IGI", "") != null) && (PreferenceManager.getInstance().get("EC_IGI","").length() > 0)) {
			mapEcWeights.put("IGI", PreferenceManager.getInstance().get("EC_IGI","") );
		} else {
			mapEcWeights.put("IGI",MAP_WEIGHTS.get("IGI").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_IEP", "") != null) && (PreferenceManager.getInstance().get("EC_IEP","").length() > 0)) {
			mapEcWeights.put("IEP", PreferenceManager.getInstance().get("EC_IEP","") );
		} else {
			mapEcWeights.put("IEP",MAP_WEIGHTS.get("IEP").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_ISS", "") != null) && (PreferenceManager.getInstance().get("EC_ISS","").length() > 0)) {
			mapEcWeights.put("ISS", PreferenceManager.getInstance().get("EC_ISS","") );
		} else {
			mapEcWeights.put("ISS",MAP_WEIGHTS.get("ISS").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_ISO", "") != null) && (PreferenceManager.getInstance().get("EC_ISO","").length() > 0)) {
			mapEcWeights.put("ISO", PreferenceManager.getInstance().get("EC_ISO","") );
		} else {
			mapEcWeights.put("ISO",MAP_WEIGHTS.get("ISO").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_ISA", "") != null) && (PreferenceManager.getInstance().get("EC_ISA","").length() > 0)) {
			mapEcWeights.put("ISA", PreferenceManager.getInstance().get("EC_ISA","") );
		} else {
			mapEcWeights.put("ISA",MAP_WEIGHTS.get("ISA").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_ISM", "") != null) && (PreferenceManager.getInstance().get("EC_ISM","").length() > 0)) {
			mapEcWeights.put("ISM", PreferenceManager.getInstance().get("EC_ISM","") );
		} else {
			mapEcWeights.put("ISM",MAP_WEIGHTS.get("ISM").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_IGC", "") != null) && (PreferenceManager.getInstance().get("EC_IGC","").length() > 0)) {
			mapEcWeights.put("IGC", PreferenceManager.getInstance().get("EC_IGC","") );
		} else {
			mapEcWeights.put("IGC",MAP_WEIGHTS.get("IGC").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_RCA", "") != null) && (PreferenceManager.getInstance().get("EC_RCA","").length() > 0)) {
			mapEcWeights.put("RCA", PreferenceManager.getInstance().get("EC_RCA","") );
		} else {
			mapEcWeights.put("RCA",MAP_WEIGHTS.get("RCA").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_TAS", "") != null) && (PreferenceManager.getInstance().get("EC_TAS","").length() > 0)) {
			mapEcWeights.put("TAS", PreferenceManager.getInstance().get("EC_TAS","") );
		} else {
			mapEcWeights.put("TAS",MAP_WEIGHTS.get("TAS").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_NAS", "") != null) && (PreferenceManager.getInstance().get("EC_NAS","").length() > 0)) {
			mapEcWeights.put("NAS", PreferenceManager.getInstance().get("EC_NAS","") );
		} else {
			mapEcWeights.put("NAS",MAP_WEIGHTS.get("NAS").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_IC", "") != null) && (PreferenceManager.getInstance().get("EC_IC","").length() > 0)) {
			mapEcWeights.put("IC", PreferenceManager.getInstance().get("EC_IC","") );
		} else {
			mapEcWeights.put("IC",MAP_WEIGHTS.get("IC").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_ND", "") != null) && (PreferenceManager.getInstance().get("EC_ND","").length() > 0)) {
			mapEcWeights.put("ND", PreferenceManager.getInstance().get("EC_ND","") );
		} else {
			mapEcWeights.put("ND",MAP_WEIGHTS.get("ND").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_IEA", "") != null) && (PreferenceManager.getInstance().get("EC_IEA","").length() > 0)) {
			mapEcWeights.put("IEA", PreferenceManager.getInstance().get("EC_IEA","") );
		} else {
			mapEcWeights.put("IEA",MAP_WEIGHTS.get("IEA").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_NR", "") != null) && (PreferenceManager.getInstance().get("EC_NR","").length() > 0)) {
			mapEcWeights.put("NR", PreferenceManager.getInstance().get("EC_NR","") );
		} else {
			mapEcWeights.put("NR",MAP_WEIGHTS.get("NR").toString());
		}
		if ((PreferenceManager.getInstance().get("EC_IBA", "") != null) && (PreferenceManager.getInstance().get("EC_IBA","").length() > 0)) {
			mapEcWeights.put("IBA", PreferenceManager.getInstance().get("EC_IBA","") );
		} else {
			// Last code. No stored IBA weight means the text of the current MAP_WEIGHTS value is
			// used.
			mapEcWeights.put("IBA",MAP_WEIGHTS.get("IBA").toString());
		}
		// The returned map is a new HashMap on each call, so callers may change it without
		// affecting preferences or MAP_WEIGHTS.
		return mapEcWeights;
	}

}
