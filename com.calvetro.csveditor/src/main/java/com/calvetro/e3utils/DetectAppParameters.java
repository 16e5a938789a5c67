/*
 * Reads the JVM's launch arguments once at construction and extracts the initial and maximum heap
 * sizes from the -Xms and -Xmx options, in megabytes. Either getter returns 0 when its option is
 * absent.
 */
package com.calvetro.e3utils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetectAppParameters {
	
	/**
	 * The unit suffix is m or g in either case. -Xmx2g gives 2*1024=2048 and -Xmx512m gives 512.
	 * Forms such as -Xmx512k or a bare byte count don't match and leave 0.
	 */
	private Pattern patternXms = Pattern.compile("^-Xms(\\d+)([m|M|g|G])$");
	private Pattern patternXmx = Pattern.compile("^-Xmx(\\d+)([m|M|g|G])$");
	
	private int xms = 0;
	private int xmx = 0;
	
	public DetectAppParameters(){
		RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
		List<String> listArgs = runtimeBean.getInputArguments();
		
		// A later matching argument overwrites an earlier one. A number too large for int makes
		// parseInt throw out of the constructor.
		for(String s:listArgs){
			Matcher matcherXms = patternXms.matcher(s);
			if(matcherXms.matches()){
				if (matcherXms.group(2).equalsIgnoreCase("g")) {
					xms = Integer.parseInt(matcherXms.group(1))*1024;
				}
				else {
					xms = Integer.parseInt(matcherXms.group(1));
				}
			}else{
				Matcher matcherXmx = patternXmx.matcher(s);
				if(matcherXmx.matches()){
					if (matcherXmx.group(2).equalsIgnoreCase("g")) {
						xmx = Integer.parseInt(matcherXmx.group(1))*1024;
					}
					else {
						xmx = Integer.parseInt(matcherXmx.group(1));
					}
				}
			}
		}
	}
	
	public int getXms(){
		return xms;
	}
	
	public int getXmx(){
		return xmx;
	}
}
