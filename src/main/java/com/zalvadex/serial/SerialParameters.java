package com.zalvadex.serial;

/** The parameters of a serial connection. */
public class SerialParameters {

	/** The port name. */
	private String portName;

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}
}
