package com.zalvadex.serial;

/** The calling program's search dialog. */
public interface ISerialControl {

	/**
	 * Shows the search progress.
	 * 
	 * @param text the text to show
	 */
	void setText(String text);

	/**
	 * Tells whether the module is connected.
	 * 
	 * @param connected true if connected
	 */
	void changePCMMState(boolean connected);
}
