/*
 * Plays whole runs at several screen sizes and checks how sizes are handled. Known sizes reach
 * game over with the runner stopped at its own width, known portrait sizes are swapped to
 * landscape, and an unknown size draws a notice and keeps the game from running.
 */
package com.valvito.Game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class SizesTest {

	/**
	 * Plays a run at the size until game over: the runner must have walked in to its stop, one
	 * frame width from the left, for the ground to scroll into it.
	 */
	private static void run(int width, int height, int runnerWidth) throws Exception {
		GameScreen screen = Host.start(width, height);
		Host.play(screen);
		Host.until(screen, 8);
		assertEquals(8, Host.state(screen));
		// Each size has its own runner width, 44, 40 or 43 here, and the runner's x equals it once
		// the walk-in ends.
		assertEquals(runnerWidth, Host.getInt(screen, "runnerWidth"));
		assertEquals(runnerWidth, ((Sprite) Host.get(screen, "runnerSprite")).getX());
		assertEquals(Boolean.TRUE, Host.get(screen, "scrollStarted"));
	}

	@Test
	public void aRunReachesGameOverAt400x240() throws Exception {
		run(400, 240, 44);
	}

	@Test
	public void aRunReachesGameOverAt320x240() throws Exception {
		run(320, 240, 40);
	}

	@Test
	public void aRunReachesGameOverAt240x320() throws Exception {
		run(240, 320, 43);
	}

	@Test
	public void portraitScreensOfTheKnownSizesArePlayedAsLandscape() throws Exception {
		GameScreen screen = Host.start(360, 640);
		// 360x640 and 240x400 come back with width and height swapped.
		assertEquals(640, Host.getInt(screen, "screenWidth"));
		assertEquals(360, Host.getInt(screen, "screenHeight"));
		screen = Host.start(240, 400);
		assertEquals(400, Host.getInt(screen, "screenWidth"));
		assertEquals(240, Host.getInt(screen, "screenHeight"));
	}

	@Test
	public void anotherSizeShowsTheNoticeAndPausesARunningGame() throws Exception {
		GameScreen screen = Host.start(480, 272);
		Host.frame(screen);
		// 480x272 is not a known size, so the notice colour fills the corner both before and after
		// play is pressed, and the game ends in state 7.
		assertEquals(0xa020f0, Host.pixel(2, 2));
		Host.play(screen);
		Host.frame(screen);
		assertEquals(7, Host.state(screen));
		assertEquals(0xa020f0, Host.pixel(2, 2));
	}
}
