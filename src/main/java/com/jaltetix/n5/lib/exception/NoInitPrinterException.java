/*
 * Checked exception thrown by initPrinter when no printer service proxy is held.
 */
package com.jaltetix.n5.lib.exception;

public class NoInitPrinterException extends Exception {
	public static final long serialVersionUID = 1L;
}
