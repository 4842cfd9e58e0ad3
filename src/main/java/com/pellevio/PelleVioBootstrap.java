/*
 * Runs an activation flow on a phone: a splash canvas, a consent form with an exclusive choice, an
 * optional SMS send, and a result form. A worker thread started in startApp shows each screen,
 * then blocks on waitingLock until the splash ends, the user answers through commandAction, or the
 * SMS sender calls waitingEndNotify. The result text depends on whether an SmsSender was created
 * and on how its send ended.
 */
package com.pellevio;

import com.welrira.activator.SmsSender;
import com.welrira.activator.SplashAnimation;
import com.welrira.activator.Waitable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PelleVioBootstrap extends MIDlet implements CommandListener,
		Waitable {

	private final static String ACTIVATION_NUMBER = "6284";
	private final static String ACTIVATION_MESSAGE = "NFABO";

	/**
	 * Shared monitor: the worker thread waits on it, and commandAction and waitingEndNotify call
	 * notifyAll on it to move the flow to the next screen.
	 */
	private Object waitingLock = new Object();

	private Display display;
	private Form ackForm = new Form("Aktywacja");
	private ChoiceGroup ackGroup;
	private Form progressForm = new Form("Prosz\u0119 czeka\u0107");
	private Form afterForm = new Form("Aktywacja zako\u0144czona");
	/**
	 * Stays null unless the user agreed, and the worker thread treats null as a decline when it
	 * picks the final text.
	 */
	private SmsSender smsSender;
	/**
	 * Built with this MIDlet as its Waitable, so it wakes the worker thread when its animation
	 * ends.
	 */
	private SplashAnimation splashScreen = new SplashAnimation(this);

	private final static Command EXIT_COMMAND = new Command("Zako\u0144cz",
			Command.OK, 0);

	private final static Command NEXT_COMMAND = new Command("Dalej",
			Command.OK, 0);

	/**
	 * Konstruktor
	 */
	public PelleVioBootstrap() {
		progressForm.append(new Gauge(null, false, Gauge.INDEFINITE,
				Gauge.CONTINUOUS_RUNNING));
		progressForm.append("Aktywacja...");
		progressForm.setCommandListener(this);

		ackGroup = new ChoiceGroup("", Choice.EXCLUSIVE);
		ackGroup.append("Zgadzam si\u0119", null);
		ackGroup.append("Nie zgadzam si\u0119", null);
		// Index 1 (decline) is preselected, so a send needs the user to pick index 0.
		ackGroup.setSelectedIndex(1, true);

		ackForm.addCommand(NEXT_COMMAND);
		ackForm.setCommandListener(this);
		ackForm
				.append("Aktywuj us\u0142ug\u0119 Nawigacja Orange i korzystaj bezp\u0142atnie z nawigacji GPS przez okres promocyjny");
		ackForm.append(ackGroup);
		ackForm.append("Szczeg\u00f3\u0142y promocji na stronie www.operator.example");
		// changing the choice acts like pressing "Dalej"
		ackForm.setItemStateListener(new ItemStateListener() {
			public void itemStateChanged(Item item) {
				// Only changes to the consent group count: picking index 0 starts the send at
				// once, and picking index 1 wakes the worker thread as a decline.
				if (item == ackGroup)
					commandAction(NEXT_COMMAND, ackForm);
			}
		});

		afterForm.setCommandListener(this);
		afterForm.addCommand(EXIT_COMMAND);
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// do nothing
	}

	protected void pauseApp() {
		// do nothing
	}

	/**
	 * Runs the screens in order on a thread of its own, so the phone's thread is free; that thread
	 * blocks on waitingLock between them: first until the splash finishes, then until the user
	 * answers or the SMS thread ends.
	 */
	protected void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);
		new Thread() {
			public void run() {
				splashScreen.setFullScreenMode(true);
				display.setCurrent(splashScreen);
				waitForThread();

				display.setCurrent(ackForm);
				waitForThread();

				// The error is checked for SecurityException so that a refused send permission
				// gets its own text, apart from other failures such as an IOException.
				if (smsSender != null) {
					if (smsSender.isSuccess()) {
						afterForm
								.append("Za chwil\u0119 otrzymasz SMS z potwierdzeniem aktywacji oraz linkiem do pobrania aktywnego programu Nawigacja Orange.");
					} else {
						if (smsSender.getError() != null
								&& (smsSender.getError() instanceof SecurityException)) {
							afterForm
									.append("Aby dokona\u0107 aktywcji us\u0142ugi, nale\u017cy wyrazi\u0107 zgod\u0119 na wys\u0142anie przez aplikacj\u0119 wiadomo\u015bci tekstowej SMS. ");
						} else {
							afterForm
									.append("Wyst\u0105pi\u0142 b\u0142\u0105d podczas aktywacji us\u0142ugi, prosz\u0119 spr\u00f3bowa\u0107 ponownie za chwil\u0119. ");
						}
					}
				} else {
					afterForm
							.append("Pami\u0119taj, \u017ce w dowolnym momencie mo\u017cesz aktywowa\u0107 us\u0142ug\u0119 nawigacji Nawigacja Orange. Aby dowiedzie\u0107 si\u0119 wi\u0119cej, odwied\u017a www.operator.example");
				}

				display.setCurrent(afterForm);
			}
		}.start();
	}

	/**
	 * Blocks the caller until some thread calls notifyAll on waitingLock; an interrupt also ends
	 * the wait and is ignored.
	 */
	private void waitForThread() {
		synchronized (waitingLock) {
			try {
				waitingLock.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * NEXT_COMMAND with index 0 starts the SMS and leaves the worker thread waiting for the
	 * sender; EXIT_COMMAND ends the MIDlet; any other case, such as NEXT_COMMAND with index 1,
	 * wakes the worker thread while smsSender is still null.
	 */
	public void commandAction(Command c, Displayable d) {
		if (NEXT_COMMAND == c && ackGroup.getSelectedIndex() == 0) {
			sendSms();
		} else if (EXIT_COMMAND == c) {
			notifyDestroyed();
		} else {
			synchronized (waitingLock) {
				waitingLock.notifyAll();
			}
		}
	}

	/**
	 * Called by SplashAnimation when its frames end and by SmsSender when a send finishes, each
	 * time waking the worker thread for its next step.
	 */
	public void waitingEndNotify() {
		synchronized (waitingLock) {
			waitingLock.notifyAll();
		}
	}

	/**
	 * The send runs on the sender's own thread and the progress gauge is shown, while the worker
	 * thread stays blocked until the sender calls waitingEndNotify.
	 */
	private void sendSms() {
		smsSender = new SmsSender(ACTIVATION_NUMBER, ACTIVATION_MESSAGE, this);
		smsSender.start();
		display.setCurrent(progressForm);
	}
}
