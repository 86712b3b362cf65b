/*
 * Checked exception thrown by initScanner when no scanner service proxy is held.
 */
package com.jaltetix.n5.lib.exception;

public class NoInitScannerException extends Exception {
	public static final long serialVersionUID = 1L;
}
