/*
 * Uncaught-exception handler that logs the failure and ends the process with exit status 1.
 */
package com.syrorel.android.lmb;

import com.syrorel.android.lmb.utils.DebugMsg;

public class RestartGameException extends Exception implements Thread.UncaughtExceptionHandler{

	public void uncaughtException(Thread thread, Throwable ex){
		DebugMsg.print("------I caught it!!!!");

		// quit the application
		System.exit(1);
	}

}
