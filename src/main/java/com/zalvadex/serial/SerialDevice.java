package com.zalvadex.serial;

/** The owner of a port, handed in by the calling program. */
public interface SerialDevice {

	/** The owner of a port that has none; compared by identity. */
	SerialDevice EMPTY = new SerialDevice() {
		@Override
		public void closed() {
		}
	};

	/**
	 * Called when the owned port is closed.
	 */
	void closed();
}
