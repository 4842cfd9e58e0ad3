package javax.microedition.lcdui;

import java.util.Enumeration;

/**
 * What the phone's user does on a screen, through MicroEmulator's package-private members, as its
 * soft keys and choice items do.
 */
public class PhoneUser {

	public static void press(Displayable screen, String label) {
		for (Enumeration e = screen.getCommands().elements(); e.hasMoreElements();) {
			Command c = (Command) e.nextElement();
			if (c.getLabel().equals(label)) {
				screen.getCommandListener().commandAction(c, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen.getTitle());
	}

	public static void choose(Form form, ChoiceGroup group, int index) {
		group.setSelectedIndex(index, true);
		form.fireItemStateListener(group);
	}

	public static boolean isFullScreen(Displayable screen) {
		return screen.fullScreenMode;
	}
}
