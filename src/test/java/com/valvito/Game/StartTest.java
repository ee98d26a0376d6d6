/*
 * Launches the MIDlet and times its screens: the splash stays for about two seconds, then the game
 * screen takes over, and a pause and resume shows the splash again.
 */
package com.valvito.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

	@Test
	public void splashShowsForTwoSecondsThenTheTitleMenuAndAgainOnResume() throws Exception {
		assertTrue(Host.launch(640, 360, Host.JAD) instanceof SplashScreen);
		Thread.sleep(1500);
		assertTrue(Host.current() instanceof SplashScreen);
		Thread.sleep(1000);
		GameScreen screen = (GameScreen) Host.current();
		Host.frame(screen);
		assertEquals(3, Host.state(screen));

		MIDletBridge.getMIDletAccess(Host.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(Host.midlet).startApp();
		Thread.sleep(500);
		assertTrue(Host.current() instanceof SplashScreen);
		Thread.sleep(2000);
		// The same GameScreen comes back after the second splash.
		assertEquals(screen, Host.current());
	}
}
