package com.calvetro.pipelineCommander;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Helpers for talking to the pipeline server.
 */
public class PipelineCommander {

	/**
	 * @return the MD5 hash of the text (UTF-8) as 32 lower-case hex digits, as the login API takes
	 *         the password
	 */
	public static String md5Hash(String text) {
		return DigestUtils.md5Hex(text);
	}
}
