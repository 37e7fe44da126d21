package com.zalvadex.commands;

/** A one-byte command run on the module through an IHEDevice. */
public abstract class Command implements IReceiveCommandHandler {

	/** The status of a command. */
	public enum Status {
		NEW, DONE
	}

	/** The device the command runs on. */
	protected IHEDevice flex;

	/** The time, in ms, when the command was created. */
	protected double startReceiveTime = System.currentTimeMillis();

	private volatile Status status = Status.NEW;

	public Command(IHEDevice flex) {
		this.flex = flex;
	}

	/**
	 * Sends the command and registers its handler.
	 */
	public abstract void start();

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
