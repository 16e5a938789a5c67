package com.calvetro.metabolicPathEditor.main;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Verify Text Field 
 */
public class MetabolicKeyListener implements VerifyListener{
	/** Widget to listen */
	public Text textWidget; 
	/**
	 * Constructor method
	 * @param textWidget the widget to listen
	 */
	public MetabolicKeyListener(Text textWidget){
		this.textWidget = textWidget;
	}
	
	/**
	 * Method to verify key pressed
	 */
	public void verifyText(VerifyEvent e) {  
	    // Accepts only input that keeps the value between 0 and 1. The typed character is judged
	    // as if appended to the whole text; caret position and any selected range are not
	    // considered.
	    char caracter = e.character;
	   
	    // Character 8 is backspace. A dot or backspace passes only on non-empty text with fewer
	    // than two dots in all.
	    if ( caracter == '.' || caracter == SWT.BS)
	    {
	    	int cont = 0;
	    	cont = this.countDots(this.textWidget.getText()) + this.countDots(Character.toString(e.character));
	    	if(cont < 2 && !this.textWidget.getText().isEmpty())
	    		e.doit = true;    	
	    	else
	    		e.doit = false;
	    
	    }
	    else
	    {
	    	try {
	    		float caracterNumero = 0;
	    		float numero;
	    		try {
					if(!this.textWidget.getText().isEmpty() && Float.parseFloat(this.textWidget.getText()) == 0)
					{
						// A text reading 0 takes the digit as a decimal: "0" then 5 gives 0.5.
						caracterNumero = Float.parseFloat("0." + Character.toString(e.character));
					}
					else
					{
						//Control add 1.0
						if(Float.parseFloat(Character.toString(e.character)) == 0)
							if(Float.parseFloat(this.textWidget.getText()) == 1){
								if(this.countDots(this.textWidget.getText()) == 0)
								{
									// Blocks "10": adding -2 to 1 drops the sum below 0. After
									// "1." the digit counts as itself, so "1.0" passes.
									caracterNumero = -2.0F;
								}
								else
								{
									caracterNumero = Float.parseFloat(Character.toString(e.character));
								}
							}
							else
								caracterNumero = Float.parseFloat(Character.toString(e.character));
						else if(this.countDots(this.textWidget.getText()) > 0)
							caracterNumero = Float.parseFloat(this.textWidget.getText() + e.character) - Float.parseFloat(this.textWidget.getText());
						else
							caracterNumero = Float.parseFloat(Character.toString(e.character));
					}

					numero = Float.parseFloat(this.textWidget.getText().toString());
				} catch (Exception e2) {
					numero = 0;
				}
	    		
	    	// Otherwise the digit adds its own value, or its decimal place value after a dot: "0.3" then 9 gives 0.39.
	    	numero = caracterNumero + numero;

	    	if (numero < 0.0| numero > 1.0)
	    		e.doit = false;
	    	else
	    		e.doit = true;
	    	}
	    	catch (Exception ex) { e.doit = false; }
	    }
	}
	
	/**
	 * Counts number of character in string field
	 * @param pr String to find character
	 * @return Number of points into string
	 */
	private int countDots(String pr)
	{
		// Counts dots only: "1.5" gives 1, "" gives 0.
		int veces = 0;
		char _toCompare='.';
		char[] caracteres = pr.toCharArray();
		
		for(int i = 0; i<=caracteres.length-1;i++)
		{			
			if (_toCompare == caracteres[i])
			{
				veces = veces + 1;
			}
		}
		
		return veces;
	}
}
