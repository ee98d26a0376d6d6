/*
 * Checks that the sound button and the left soft key both toggle sound and swap the button's
 * image, which is read back as a pixel colour.
 */
package com.valvito.Game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class SoundTest {

	/**
	 * The colour of the sound button in the last frame: sound.png or noSound.png.
	 */
	private static int button(GameScreen screen) throws Exception {
		Sprite button = (Sprite) Host.get(screen, "soundButton");
		// Samples 5 pixels in from the button's corner, where each image has its own colour.
		return Host.pixel(button.getX() + 5, button.getY() + 5);
	}

	@Test
	public void soundButtonAndLeftSoftKeyToggleSoundAndItsImage() throws Exception {
		GameScreen screen = Host.start(640, 360);
		Host.play(screen);
		Host.frame(screen);
		assertEquals(0x32cd32, button(screen));

		Host.tap(screen, "soundButton");
		Host.frame(screen);
		assertEquals(Boolean.FALSE, Host.get(screen, "soundOn"));
		assertEquals(0x8b0000, button(screen));

		// -6 turns sound back on and leaves the game in state 6.
		screen.keyPressed(-6);
		Host.frame(screen);
		assertEquals(Boolean.TRUE, Host.get(screen, "soundOn"));
		assertEquals(0x32cd32, button(screen));
		assertEquals(6, Host.state(screen));
	}
}
