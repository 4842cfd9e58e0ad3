/*
 * Runs the PelleVioBootstrap MIDlet in MicroEmulator's headless phone and drives its screens the
 * way a user would. It checks the splash, the consent screen, the result texts and the one SMS
 * line that agreeing writes. start launches the emulator on its own thread, with phone.SmsStandIn
 * as the SMS implementation, and polls until a new MIDlet instance is current; waitFor polls the
 * current screen by title. Before each test, clearOutbox points sms.outbox at a fresh file and
 * resets sms.refuse, and the SMS implementation reads both properties at each open and send.
 */
package com.pellevio;

import static org.junit.Assert.*;

import com.welrira.activator.SplashAnimation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.PhoneUser;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet in MicroEmulator's headless phone, with the SMS stand-in of stubs/.
 */
public class PelleVioBootstrapTest {

	/**
	 * Title of the screen that ends every path through the MIDlet; tests tell the outcomes apart
	 * by the start of its first item's text.
	 */
	private static final String AFTER = "Aktywacja zako\u0144czona";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File outbox;
	private static Thread phone;

	@Before
	public void clearOutbox() {
		// The file is not created here, so outbox.exists() stays false unless a send writes it.
		outbox = new File(tmp.getRoot(), "outbox.txt");
		System.setProperty("sms.outbox", outbox.getPath());
		System.setProperty("sms.refuse", "false");
	}

	private static MIDlet start(String... device) throws InterruptedException {
		// An earlier test's MIDlet may still be current, so the loop waits for an instance
		// different from this one.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		// Device arguments come first and the MIDlet class name last; start("--resizableDevice",
		// "220", "176") gives eight arguments.
		final String[] args = new String[device.length + 5];
		System.arraycopy(device, 0, args, 0, device.length);
		System.arraycopy(new String[] { "--impl", "phone.SmsStandIn", "--appclassloader", "system",
				PelleVioBootstrap.class.getName() }, 0, args, device.length, 5);
		phone = new Thread() {
			public void run() {
				Headless.main(args);
			}
		};
		phone.start();
		// At most 100 polls of 100 ms, about ten seconds; the sleep sits in the update part, so
		// the first check is immediate.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != before && m instanceof PelleVioBootstrap)
				return m;
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/**
	 * Up to 200 polls of 100 ms, about twenty seconds; a screen matched by title is assumed to be
	 * a Form.
	 */
	private static Form waitFor(MIDlet midlet, String title) throws InterruptedException {
		for (int i = 0; i < 200; i++, Thread.sleep(100)) {
			Displayable d = Display.getDisplay(midlet).getCurrent();
			if (d != null && title.equals(d.getTitle()))
				return (Form) d;
		}
		throw new AssertionError("no screen " + title);
	}

	private static String text(Form form) {
		// The result screen's first item is taken to be the StringItem holding its message.
		return ((StringItem) form.get(0)).getText();
	}

	/** Picks "Zgadzam się", which acts at once like "Dalej". */
	private static MIDlet agree() throws InterruptedException {
		MIDlet midlet = start();
		Form ack = waitFor(midlet, "Aktywacja");
		PhoneUser.choose(ack, (ChoiceGroup) ack.get(1), 0);
		return midlet;
	}

	/** The placeholders in height/ are taller than wide, those in width/ wider. */
	private static void assertSplashFrom(String folder, MIDlet midlet) throws Exception {
		// The images field is read by reflection from the current screen, so the splash must still
		// be showing after this half second.
		Thread.sleep(500);
		Field images = SplashAnimation.class.getDeclaredField("images");
		images.setAccessible(true);
		Image[] loaded = (Image[]) images.get(Display.getDisplay(midlet).getCurrent());
		assertEquals(4, loaded.length);
		for (int i = 0; i < loaded.length; i++)
			assertEquals(folder, loaded[i].getWidth() > loaded[i].getHeight() ? "width" : "height");
		waitFor(midlet, "Aktywacja");
	}

	@Test
	public void splashComesFirstThenConsent() throws Exception {
		MIDlet midlet = start();
		Thread.sleep(500);
		Displayable splash = Display.getDisplay(midlet).getCurrent();
		assertTrue(splash instanceof SplashAnimation);
		assertTrue(PhoneUser.isFullScreen(splash));
		// Headless.main runs on the phone thread, so that thread ending within a second shows
		// startApp returned.
		phone.join(1000);
		assertFalse("startApp holds the phone's thread", phone.isAlive());
		// a call hides the splash and shows it again: the consent waits for the user still
		Display.getDisplay(midlet).setCurrent(new Form("call"));
		Display.getDisplay(midlet).setCurrent(splash);
		ChoiceGroup choice = (ChoiceGroup) waitFor(midlet, "Aktywacja").get(1);
		// The consent choice starts on refusal, and two idle seconds later the consent screen is
		// still current.
		assertEquals("Nie zgadzam si\u0119", choice.getString(choice.getSelectedIndex()));
		Thread.sleep(2000);
		assertEquals("Aktywacja", Display.getDisplay(midlet).getCurrent().getTitle());
	}

	@Test
	public void splashFolderFollowsTheScreenShape() throws Exception {
		// wide first, so the default phone's shape is left for the other tests
		assertSplashFrom("width", start("--resizableDevice", "220", "176"));
		assertSplashFrom("height", start("--resizableDevice", "176", "220"));
	}

	@Test
	public void refusalSendsNothing() throws Exception {
		MIDlet midlet = start();
		// Pressing Dalej with the default choice acts as a refusal.
		PhoneUser.press(waitFor(midlet, "Aktywacja"), "Dalej");
		assertTrue(text(waitFor(midlet, AFTER)).startsWith("Pami\u0119taj, \u017ce w dowolnym"));
		assertFalse(outbox.exists());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		MIDlet midlet = start();
		PhoneUser.press(waitFor(midlet, "Aktywacja"), "Dalej");
		PhoneUser.press(waitFor(midlet, AFTER), "Zako\u0144cz");
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void agreeingSendsTheActivationSms() throws Exception {
		// a FIFO holds the send until it is read, so the progress screen stays
		new ProcessBuilder("mkfifo", outbox.getPath()).start().waitFor();
		MIDlet midlet = agree();
		Form progress = waitFor(midlet, "Prosz\u0119 czeka\u0107");
		// CONTINUOUS_RUNNING marks a gauge with no known end, shown while the send blocks.
		assertEquals(Gauge.CONTINUOUS_RUNNING, ((Gauge) progress.get(0)).getValue());
		// Opening the FIFO for reading releases the blocked send; one line followed by end of
		// stream shows exactly one SMS.
		BufferedReader sent = new BufferedReader(new FileReader(outbox));
		assertEquals("sms://6284 NFABO", sent.readLine());
		assertNull(sent.readLine());
		assertTrue(text(waitFor(midlet, AFTER)).startsWith("Za chwil\u0119 otrzymasz SMS"));
	}

	@Test
	public void refusedPermissionAndFailedSendShowTheirTexts() throws Exception {
		// With sms.refuse set, opening the connection throws SecurityException.
		System.setProperty("sms.refuse", "true");
		assertTrue(text(waitFor(agree(), AFTER)).startsWith("Aby dokona\u0107 aktywcji"));
		System.setProperty("sms.refuse", "false");
		System.setProperty("sms.outbox", tmp.getRoot().getPath()); // a folder: the send fails
		assertTrue(text(waitFor(agree(), AFTER)).startsWith("Wyst\u0105pi\u0142 b\u0142\u0105d"));
	}
}
