package com.valvito.Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen logo shown when the MIDlet starts or resumes. It makes itself current at once and,
 * after the given milliseconds, hands the display to the next screen. A null logo leaves a plain
 * background.
 */
public final class SplashScreen extends Canvas implements Runnable {

	private Display display;
	private Displayable next;
	private Image logo;
	private int delay;

	public SplashScreen(Display display, Displayable next, Image logo, int delay) {
		this.display = display;
		this.next = next;
		this.logo = logo;
		this.delay = delay;
		setFullScreenMode(true);
		display.setCurrent(this);
		new Thread(this).start();
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		if(logo != null)
			g.drawImage(logo, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	public void run() {
		try {
			Thread.sleep(delay);
		} catch(InterruptedException _ex) {
		}
		display.setCurrent(next);
	}
}
