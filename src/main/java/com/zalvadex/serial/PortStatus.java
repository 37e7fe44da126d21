package com.zalvadex.serial;

/** The status of a port during and after the search. */
public enum PortStatus {
	UNKNOW, PROCESSING, OPENED, OPENERROR, FOUNDED, CLOSED
}
