/*
 * Checks the run itself on a screen from Host, which steps frames and reads or writes the
 * GameScreen's private fields by name. Each test feeds key codes or pointer points, steps a fixed
 * number of frames, then compares sprite positions, visibility, flags, counters or drawn pixels.
 */
package com.valvito.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class RunTest {

	private static Sprite sprite(GameScreen screen, String name) throws Exception {
		return (Sprite) Host.get(screen, name);
	}

	/**
	 * Goes through Number so that fields boxed as Float or as Integer both read back as a float.
	 */
	private static float number(GameScreen screen, String name) throws Exception {
		return ((Number) Host.get(screen, name)).floatValue();
	}

	@Test
	public void tapStartsTheRunTheRunnerWalksInThenTheGroundScrolls() throws Exception {
		GameScreen screen = Host.start(640, 360);
		screen.keyPressed(-5);
		Host.frames(screen, 3);
		assertEquals(0, sprite(screen, "runnerSprite").getX());
		screen.pointerPressed(320, 120);
		Host.frames(screen, 13);
		// The runner walks in 5 pixels a frame: 13 frames from 0 give 65, short of its stop, so
		// scrolling has not begun yet.
		assertEquals(65, sprite(screen, "runnerSprite").getX());
		assertEquals(Boolean.FALSE, Host.get(screen, "scrollStarted"));
		int groundX = ((javax.microedition.lcdui.game.TiledLayer[]) Host.get(screen, "groundLayers"))[0].getX();
		Host.frames(screen, 2);
		assertEquals(70, sprite(screen, "runnerSprite").getX());
		assertEquals(Boolean.TRUE, Host.get(screen, "scrollStarted"));
		// Two more frames reach 70, scrolling starts, and the first ground layer has moved 9
		// pixels left over those frames.
		assertEquals(groundX - 9, ((javax.microedition.lcdui.game.TiledLayer[]) Host.get(screen, "groundLayers"))[0].getX());
	}

	@Test
	public void tapUpAndTwoJumpAndTheRunnerLandsOnTheGround() throws Exception {
		// 0 means a tap here; 50 is Canvas.KEY_NUM2.
		int[] keys = { 0, -1, 50 };
		for(int i = 0; i < keys.length; i++) {
			GameScreen screen = Host.scrolling();
			float ground = number(screen, "runnerY");
			if(keys[i] == 0)
				screen.pointerPressed(320, 120);
			else
				screen.keyPressed(keys[i]);
			Host.frames(screen, 5);
			assertTrue(number(screen, "runnerY") < ground - 50);
			// Capped at 40 frames so that a jump that never ends still stops the loop before the
			// landing check.
			for(int frame = 0; frame < 40 && Host.get(screen, "jumping") == Boolean.TRUE; frame++)
				Host.frame(screen);
			assertEquals(ground, number(screen, "runnerY"), 0);
		}
	}

	@Test
	public void holdingTheGlassPadOrDownRollsAndReleaseEndsIt() throws Exception {
		GameScreen screen = Host.scrolling();
		Sprite glass = sprite(screen, "glassSprite");
		screen.pointerPressed(glass.getX() + 5, glass.getY() + 5);
		Host.frame(screen);
		assertTrue(sprite(screen, "rollSprite").isVisible());
		assertFalse(sprite(screen, "runnerSprite").isVisible());
		screen.pointerReleased(glass.getX() + 5, glass.getY() + 5);
		Host.frame(screen);
		assertTrue(sprite(screen, "runnerSprite").isVisible());

		// 56 is Canvas.KEY_NUM8; holding it rolls just as holding the glass pad does.
		screen.keyPressed(56);
		Host.frame(screen);
		assertTrue(sprite(screen, "rollSprite").isVisible());
		screen.keyReleased(56);
		Host.frame(screen);
		assertFalse(sprite(screen, "rollSprite").isVisible());
	}

	@Test
	public void aCoinTouchedCountsOne() throws Exception {
		GameScreen screen = Host.scrolling();
		Sprite runner = sprite(screen, "runnerSprite");
		// Placed 20 pixels right of and below the runner's corner, so coin and runner overlap on
		// the next frame.
		sprite(screen, "coinSprite").setPosition(runner.getX() + 20, runner.getY() + 20);
		Host.frame(screen);
		assertEquals(1, Host.getInt(screen, "coinsCollected"));
	}

	@Test
	public void energyDrainsOneAFrameAndAChipRefillsIt() throws Exception {
		GameScreen screen = Host.scrolling();
		float energy = number(screen, "energy");
		Host.frames(screen, 3);
		assertEquals(energy - 3, number(screen, "energy"), 0);

		Sprite runner = sprite(screen, "runnerSprite");
		Sprite chip = ((Sprite[]) Host.get(screen, "chipSprites"))[1];
		// Touching chip slot 1 sets energy back to 1000 and hides the chip.
		chip.setPosition(runner.getX() + 30, runner.getY() + 20);
		chip.setVisible(true);
		Host.frame(screen);
		assertEquals(1000, number(screen, "energy"), 0);
		assertFalse(chip.isVisible());
	}

	@Test
	public void theEnergyBarIsGreenAndTurnsRedUnderOneHundred() throws Exception {
		GameScreen screen = Host.scrolling();
		assertEquals(0x00ff00, Host.pixel(501, 10));
		// Energy 100 drains to 99 in this frame, under the threshold, so the bar at (501, 10)
		// turns red.
		Host.set(screen, "energy", new Float(100));
		Host.frame(screen);
		assertEquals(0xff0000, Host.pixel(501, 10));
	}

	@Test
	public void speedRisesAtTheVoteThresholds() throws Exception {
		GameScreen screen = Host.scrolling();
		// From 198 votes the first frame leaves speed at 9 and the second raises it to 10, with
		// gravity read back as 1.8.
		Host.set(screen, "votes", new Integer(198));
		Host.frame(screen);
		assertEquals(9, Host.getInt(screen, "scrollSpeed"));
		Host.frame(screen);
		assertEquals(10, Host.getInt(screen, "scrollSpeed"));
		assertEquals(1.8F, number(screen, "gravity"), 0);
	}
}
