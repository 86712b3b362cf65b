/*
 * Checked exception thrown by initReader when no reader service proxy is held.
 */
package com.jaltetix.n5.lib.exception;

public class NoInitReaderException extends Exception {
	public static final long serialVersionUID = 1L;
}
