/*
 * Checks the title menu's routes by touch, keys and the back command, its frame pacing, and the
 * exit prompt's answers. Setting the state field to 3 puts the screen back on the title menu
 * between checks without painting the way there.
 */
package com.valvito.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void titleMenuOpensPlayHelpAndExitByTouchAndKeys() throws Exception {
		GameScreen screen = Host.start(640, 360);
		Host.frame(screen);
		Host.tap(screen, "playButton");
		assertEquals(6, Host.state(screen));

		Host.set(screen, "state", new Integer(3));
		Host.frame(screen);
		Host.tap(screen, "helpButton");
		assertEquals(9, Host.state(screen));
		Host.set(screen, "state", new Integer(3));
		screen.keyPressed(-6);
		assertEquals(9, Host.state(screen));

		Host.set(screen, "state", new Integer(3));
		Host.tap(screen, "exitButton");
		assertEquals(12, Host.state(screen));
		Host.set(screen, "state", new Integer(3));
		// Key -7, the exit button and the back command each open the exit prompt, state 12.
		screen.keyPressed(-7);
		assertEquals(12, Host.state(screen));
		Host.set(screen, "state", new Integer(3));
		screen.commandAction((Command) Host.get(screen, "backCommand"), screen);
		assertEquals(12, Host.state(screen));

		Host.set(screen, "state", new Integer(3));
		// Up then Down leaves the cursor where it began, so Fire below still starts a run.
		screen.keyPressed(-1);
		screen.keyPressed(-2);
		assertEquals(3, Host.state(screen));
		screen.keyPressed(-5);
		assertEquals(6, Host.state(screen));
	}

	@Test
	public void titleMenuWaitsOneFrameBeforeEachRepaint() throws Exception {
		GameScreen screen = Host.start(640, 360);
		long start = System.currentTimeMillis();
		for(int i = 0; i < 5; i++) {
			// Five calls of run(), each followed by a paint, must take 250 ms or more, an average
			// of at least 50 ms a round.
			screen.run();
			Host.frame(screen);
		}
		assertTrue(System.currentTimeMillis() - start >= 250);
	}

	@Test
	public void exitPromptNoReturnsToTheMenu() throws Exception {
		GameScreen screen = Host.start(640, 360);
		screen.keyPressed(-7);
		Host.frame(screen);
		// On the exit prompt the exitButton sprite answers no and returns to state 3. A second -7
		// closes the prompt the way the first opened it.
		Host.tap(screen, "exitButton");
		assertEquals(3, Host.state(screen));
		screen.keyPressed(-7);
		screen.keyPressed(-7);
		assertEquals(3, Host.state(screen));
	}

	@Test
	public void exitPromptYesEndsTheMidlet() throws Exception {
		GameScreen screen = Host.start(640, 360);
		screen.keyPressed(-7);
		Host.frame(screen);
		Host.tap(screen, "yesSprite");
		// A different current MIDlet in the bridge shows that the yes answer ended this one.
		assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void exitPromptEndsTheMidletByKeyAndBack() throws Exception {
		GameScreen screen = Host.start(640, 360);
		screen.keyPressed(-7);
		screen.keyPressed(-6);
		assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());

		// A fresh host start is needed, because the first MIDlet has already ended.
		screen = Host.start(640, 360);
		screen.keyPressed(-7);
		screen.commandAction((Command) Host.get(screen, "backCommand"), screen);
		assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
