/*
 * Sends one text message on its own thread and records the outcome, then tells its Waitable it is
 * done, unless timeoutNotify set the cancelled flag first. Callers read isSuccess and getError
 * after that notification.
 */
package com.welrira.activator;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender extends Thread {

	private Waitable waitable;
	private MessageConnection conn;
	private String connectionURL;
	private String smsText;
	private boolean success;
	private Throwable error;
	private volatile boolean cancelled;

	/**
	 * Konstruktor
	 *
	 * @param number
	 * @param smsText
	 * @param waitable
	 */
	public SmsSender(String number, String smsText, Waitable waitable) {
		this.smsText = smsText;
		this.connectionURL = new StringBuffer("sms://").append(number)
				.toString();
		this.waitable = waitable;
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		// The inner try records a SecurityException and always closes the connection, while the
		// outer try catches an IOException from opening, sending or closing.
		try {
			try {
				conn = (MessageConnection) Connector.open(connectionURL);
				TextMessage msg = (TextMessage) conn
						.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setAddress(connectionURL);
				msg.setPayloadText(smsText);
				conn.send(msg);
				success = true;
			} catch (SecurityException e) {
				error = e;
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
		} catch (IOException e) {
			error = e;
		}

		// A cancelled send stays silent, so the waiter gets no wake-up from it.
		if (!cancelled) {
			waitable.waitingEndNotify();
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public Throwable getError() {
		return error;
	}

	/**
	 * Closing the connection can make a send in progress fail, and the cancelled flag makes run
	 * skip its notification.
	 */
	public void timeoutNotify() {
		if (conn != null) {
			try {
				conn.close();
			} catch (IOException e) {
			}
		}
		cancelled = true;
	}
}
