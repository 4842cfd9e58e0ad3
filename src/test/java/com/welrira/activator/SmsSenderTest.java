/*
 * Checks that an SmsSender thread whose send is still blocked when timeoutNotify arrives never
 * calls waitingEndNotify, either then or after the send completes. The test is its own Waitable
 * and counts those calls in woken.
 */
package com.welrira.activator;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.microedition.ImplFactory;

import phone.SmsStandIn;

public class SmsSenderTest implements Waitable {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private int woken;

	public void waitingEndNotify() {
		woken++;
	}

	@Test
	public void timeoutLeavesTheWaiterAsleep() throws Exception {
		// the stand-in's send waits on a FIFO until it is read, so the connection is pending
		ImplFactory.registerGCF("sms", new SmsStandIn());
		File outbox = new File(tmp.getRoot(), "outbox");
		new ProcessBuilder("mkfifo", outbox.getPath()).start().waitFor();
		System.setProperty("sms.outbox", outbox.getPath());
		SmsSender sender = new SmsSender("6284", "NFABO", this);
		sender.start();
		// 300 ms lets the sender reach the send blocked on the FIFO before the timeout.
		Thread.sleep(300);
		sender.timeoutNotify();
		// Reading the line lets the blocked send finish, so the thread can end.
		assertEquals("sms://6284 NFABO", new BufferedReader(new FileReader(outbox)).readLine());
		sender.join(5000);
		assertFalse(sender.isAlive());
		assertEquals(0, woken);
	}
}
