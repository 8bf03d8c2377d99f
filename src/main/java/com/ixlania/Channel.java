/*
 * Holds one static, non-final identifier string that any code may read or reassign.
 */
package com.ixlania;

public class Channel {

	public static String mid = "46781b93ae41c277";
}
