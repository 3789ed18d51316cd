/*
 * Concatenates the String.valueOf text of each argument in order; a null argument becomes "null".
 */
package com.lc.ibps.base.core.util.string;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * Joins the text of the arguments: build(75.0, "%") gives "75.0%".
	 */
	public static String build(Object... args) {
		StringBuilder sb = new StringBuilder();
		for (Object arg : args) {
			sb.append(arg);
		}
		return sb.toString();
	}

}
