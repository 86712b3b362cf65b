/*
 * Checked exception thrown by initDevice when no device service proxy is held.
 */
package com.jaltetix.n5.lib.exception;

public class NoInitDeviceException extends Exception {
	public static final long serialVersionUID = 1L;
}
