package com.zalvadex.commands;

/** Receives the bytes that arrive while a command runs. */
public interface IReceiveCommandHandler {

	/**
	 * Handles received bytes.
	 * 
	 * @param buffer the received byte[]
	 */
	void handle(Object buffer);
}
