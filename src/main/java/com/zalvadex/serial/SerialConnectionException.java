package com.zalvadex.serial;

/** Thrown when a serial connection cannot be opened. */
public class SerialConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public SerialConnectionException(String message) {
		super(message);
	}
}
