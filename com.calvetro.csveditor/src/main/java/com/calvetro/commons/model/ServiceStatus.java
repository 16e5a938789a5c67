package com.calvetro.commons.model;

/**
 * One check of a login on a pipeline server (e.g. its login API), shown by name with its result.
 */
public abstract class ServiceStatus {

	protected String name;

	public String getName() {
		return name;
	}

	/**
	 * Runs the check.
	 * 
	 * @return true when the service answers as expected
	 */
	public abstract boolean runCheck();
}
