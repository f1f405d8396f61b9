package com.syrorel.android.lmb.utils;

/**
 * A class to print debug message out to the console (System.out.println()).
 */
public class DebugMsg
{
	/**
	 * Print a debug message to console with System.out.println().
	 * 
	 * @param msg
	 *            the message to print.
	 */
	public static void print(Object msg)
	{
		System.out.println("XMG_DBG: " + msg);
	}
}
