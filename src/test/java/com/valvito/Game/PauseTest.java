/*
 * Checks that a run pauses by the pause button, key -7 and the back command, and that replay or -6
 * resumes it. It also checks that hiding the canvas pauses a run and that home leads to the title
 * menu. In these asserts 7 is the pause state and 6 a run.
 */
package com.valvito.Game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pauseButtonSoftKeyAndBackPauseARunAndResumeReturnsToIt() throws Exception {
		GameScreen screen = Host.start(640, 360);
		Host.play(screen);
		Host.frame(screen);
		Host.tap(screen, "pauseButton");
		assertEquals(7, Host.state(screen));
		Host.frame(screen);
		// One frame painted in the pause state leaves the running flag false.
		assertEquals(Boolean.FALSE, Host.get(screen, "running"));
		Host.tap(screen, "replaySprite");
		assertEquals(6, Host.state(screen));

		screen.keyPressed(-7);
		screen.keyPressed(-1);
		// Up and Down move within the pause menu without leaving it.
		screen.keyPressed(-2);
		assertEquals(7, Host.state(screen));
		screen.keyPressed(-6);
		assertEquals(6, Host.state(screen));

		Command back = (Command) Host.get(screen, "backCommand");
		screen.commandAction(back, screen);
		assertEquals(7, Host.state(screen));
		screen.commandAction(back, screen);
		assertEquals(6, Host.state(screen));
	}

	@Test
	public void leavingTheScreenPausesARunAndHomeGoesToTheMenu() throws Exception {
		GameScreen screen = Host.start(640, 360);
		Host.play(screen);
		Host.frame(screen);
		Display.getDisplay(Host.midlet).setCurrent(new Form("other"));
		// The test waits 300 ms for the display change to reach the game before it reads the
		// state.
		Thread.sleep(300);
		assertEquals(7, Host.state(screen));

		Host.midlet.showCanvas();
		Thread.sleep(300);
		Host.frame(screen);
		Host.tap(screen, "homeSprite");
		assertEquals(3, Host.state(screen));
		// Home asks for an ad: let the host hand the display back before the next run.
		Thread.sleep(300);
		// Fire starts a run, and two presses of -7 bring the screen back to the title menu.
		screen.keyPressed(-5);
		screen.keyPressed(-7);
		screen.keyPressed(-7);
		assertEquals(3, Host.state(screen));
	}
}
