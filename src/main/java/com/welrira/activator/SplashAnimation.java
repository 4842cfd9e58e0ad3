/*
 * Fills the canvas with a solid background colour and shows a centred splash image, then numbered
 * frames, timed on a thread of its own. When the sequence ends it calls waitingEndNotify on its
 * Waitable. Images are loaded from a folder chosen by whether the canvas is taller than it is
 * wide.
 */
package com.welrira.activator;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashAnimation extends Canvas implements Runnable {

	private static final int BG_COLOR = 0xfd6600;
	private static final int WAITING_TIME = 2000;
	private Image[] images;
	private int indicator;
	private final int imagesSize = 3;
	private Waitable waitable;

	private Thread animation;

	public SplashAnimation(Waitable waitable) {
		this.waitable = waitable;
		loadImages();
	}

	private void loadImages() {
		// With imagesSize 3 there are four slots: index 0 holds splash.png, and indices 1 to 3
		// hold 1.png to 3.png.
		images = new Image[imagesSize + 1];

		try {
			images[0] = Image.createImage(getClass().getResourceAsStream(
					new StringBuffer().append(getImageFolder()).append(
							"splash.png").toString()));

			for (int i = 1; i < images.length; ++i) {
				images[i] = Image.createImage(getClass().getResourceAsStream(
						new StringBuffer().append(getImageFolder()).append(i)
								.append(".png").toString()));
			}

		} catch (IOException e) {

			// The IOException is rethrown as an unchecked exception, so the constructor or
			// sizeChanged fails at once.
			throw new RuntimeException(new StringBuffer().append("test").append(
					e.getMessage()).toString());
		}
	}

	private String getImageFolder() {
		StringBuffer path = new StringBuffer("/res/");
		int h = getHeight();
		int w = getWidth();

		// A square canvas goes to width/; for example, a canvas 240 wide and 320 high gives
		// /res/height/.
		if (h > w) {
			path.append("height/");
		} else {
			path.append("width/");
		}

		return path.toString();
	}

	protected void paint(Graphics g) {

		g.setColor(BG_COLOR);
		g.fillRect(0, 0, getWidth(), getHeight());

		if (images != null) {
			g.drawImage(images[indicator], getWidth() / 2, getHeight() / 2,
					Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	public void run() {

		try {
			// the first (splash) image stays twice as long
			for (indicator = 0; indicator < images.length; ++indicator) {
				repaint();
				Thread.sleep(indicator == 0 ? WAITING_TIME * 2 : WAITING_TIME);
			}
		} catch (InterruptedException e) {
			return;
		} finally {
			// This runs on an interrupt as well, so the waiter is woken however the loop ends.
			waitable.waitingEndNotify();
		}
	}

	protected void showNotify() {
		// The animation starts when the canvas is shown, unless it already runs: only one thread
		// notifies when done.
		if (animation == null || !animation.isAlive()) {
			animation = new Thread(this);
			animation.start();
		}
	}

	/**
	 * Loads the images again so the folder matches the new orientation.
	 */
	protected void sizeChanged(int w, int h) {
		loadImages();
	}
}
