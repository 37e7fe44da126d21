package com.zalvadex.commands;

/** Holds the pulse count that was sent to the module. */
public class CmdSetTime {

	/** The sent pulse count. */
	public static int pulseCounter;
}
