/*
 * Shows a tooltip whose content is an HTML page rendered in an SWT Browser. Each constructor
 * stores the text and any given colours, font and size, and applies the same shift and mouse-down
 * setting. When the tip opens, JFace calls createToolTipContentArea, which builds the page from
 * those fields and sizes the browser to width by height.
 */
package com.calvetro.utils;

import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public class HTMLTooltip extends ToolTip {

    private String text;

    /**
     * These are the defaults for constructors that omit them; colours and font family are copied
     * into CSS unchanged, so any CSS colour or font-family value works.
     */
    private String backgroundColor = "#FFFF99";
    private String foregroundColor = "#000000";
    private int fontSize = 10;
    private String fontFamily = "sans-serif";
    /**
     * Width and height are pixel size hints for the browser.
     */
    private int width = 400;
    private int height = 100;

    public HTMLTooltip(Control control, String text) {
        super(control);
        this.text = text;
        // Moves the tip five pixels left and up from its default position near the cursor.
        this.setShift(new Point(-5, -5));
        // Keeps the tip open when a mouse button is pressed.
        this.setHideOnMouseDown(false);
    }

    public HTMLTooltip(Control control, String text, int width, int height) {
        super(control);
        this.text = text;
        this.width = width;
        this.height = height;
        this.setShift(new Point(-5, -5));
        this.setHideOnMouseDown(false);
    }

    public HTMLTooltip(Control control, String text, String backgroundColor, String foregroundColor, String fontFamily, int fontSize, int width, int height) {
        super(control);
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
        this.width = width;
        this.height = height;
        this.setShift(new Point(-5, -5));
        this.setHideOnMouseDown(false);
    }

    public HTMLTooltip(Control control, String text, String backgroundColor, String foregroundColor, String fontFamily, int fontSize) {
        super(control);
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
        this.setShift(new Point(-5, -5));
        this.setHideOnMouseDown(false);
    }

    @Override
    protected Composite createToolTipContentArea(Event event, Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        Browser browser = new Browser(composite, SWT.NONE);
        // The hints fix the browser's preferred size instead of leaving it to the browser's own
        // computed size.
        GridData gd = new GridData();
        gd.widthHint = width;
        gd.heightHint = height;
        browser.setLayoutData(gd);
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append("<html>\n");
        sbuilder.append("<body style='");
        sbuilder.append("background-color:" + backgroundColor + ";");
        sbuilder.append("font-family:" + fontFamily + ";");
        // fontSize is in points, so 10 gives font-size:10pt.
        sbuilder.append("font-size:" + fontSize + "pt;");
        sbuilder.append("color:" + foregroundColor + ";");
        sbuilder.append("'>\n");
        // The text is inserted as markup, so any tags in it are rendered, not shown literally.
        sbuilder.append(text + "\n");
        sbuilder.append("</body>\n");
        sbuilder.append("</html>");
        browser.setText(sbuilder.toString());
        return composite;
    }
}
