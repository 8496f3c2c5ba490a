/*
 * Small stand-in for the music web service client's exception: thrown by the in-process
 * service of EldaViaAPI when a request is refused (a duplicate catalog name, an unknown
 * catalog or ticket, a bad item).
 */
package com.eldavia.api.v4;

public class EldaViaException extends Exception {
	private static final long serialVersionUID = 1L;

	public EldaViaException(String message) {
		super(message);
	}
}
