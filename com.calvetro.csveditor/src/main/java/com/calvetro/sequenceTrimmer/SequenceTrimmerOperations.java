/*
 * Lists every edit a trimming run can apply to a sequence, each paired with a human-readable label
 * returned by getLabel; the form's combo and checkbox choices are mapped onto these values.
 */
package com.calvetro.sequenceTrimmer;

enum SequenceTrimmerOperations {

	NONE("None"), 

	CLIP_UPSTREAM("Clip upstream"), 
	CLIP_DOWNSTREAM("Clip downstream"), 
	CLIP_BOTH("Clip both"), 
	
	TRIM_UPSTREAM("Trim upstream"), 
	TRIM_DOWNSTREAM("Trim downstream"), 
	TRIM_BOTH("Trim both"), 
	
	MASK_UPSTREAM("Mask upstream"), 
	MASK_DOWNSTREAM("Mask downstream"), 
	MASK_BOTH("Mask both"),
	
	CORE_UPPERCASE("Core uppercase");

	/**
	 * Set once by the constructor and only read through getLabel.
	 */
	private String label;

	private SequenceTrimmerOperations(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
