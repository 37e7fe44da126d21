package com.zalvadex.common.tools;

import java.util.logging.Logger;

/** The library's logger. */
public class Log {

	/** The logger every class of the library writes to. */
	public static final Logger logger = Logger.getLogger("com.zalvadex");
}
