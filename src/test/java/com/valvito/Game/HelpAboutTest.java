/*
 * Checks the help and about screens: what help paints, the routes between help, about and the
 * title menu, help's scrolling, and the credits' automatic roll and restart. Colours are read back
 * from the Host's frame buffer at the middle of a sprite.
 */
package com.valvito.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

import com.valvito.lib.text.TextBox;

public class HelpAboutTest {

	private static int scroll(GameScreen screen) throws Exception {
		return Host.getInt(screen, "aboutScrollY");
	}

	/**
	 * The colour at the middle of a sprite of the screen in the last frame.
	 */
	private static int colour(GameScreen screen, Object sprite) throws Exception {
		// Takes a field name or a sprite itself, because the chip sprites sit in an array field.
		Sprite s = (Sprite) (sprite instanceof String ? Host.get(screen, (String) sprite) : sprite);
		return Host.pixel(s.getX() + s.getWidth() / 2, s.getY() + s.getHeight() / 2);
	}

	@Test
	public void helpShowsItsPictureAndLegendsOpensAboutGoesHomeAndScrolls() throws Exception {
		GameScreen screen = Host.start(640, 360);
		Host.frame(screen);
		Host.tap(screen, "helpButton");
		Host.frame(screen);
		assertEquals(9, Host.state(screen));
		int[] help = new int[1];
		((Image) Host.get(screen, "helpImage")).getRGB(help, 0, 1, 320, 50, 1, 1);
		assertEquals(help[0] & 0xffffff, Host.pixel(320, 50));
		assertEquals(0xdaa520, colour(screen, "coinSprite"));
		assertEquals(0x00ffff, colour(screen, ((Sprite[]) Host.get(screen, "chipSprites"))[0]));
		assertEquals(0x303030, colour(screen, "blackboxSprite"));

		Host.tap(screen, "aboutSprite");
		assertEquals(10, Host.state(screen));
		Host.frame(screen);
		Host.tap(screen, "homeSecondSprite");
		assertEquals(3, Host.state(screen));

		screen.keyPressed(-6);
		Host.frame(screen);
		// 56 and 50 are Canvas KEY_NUM8 and KEY_NUM2. Two presses of 8 leave the offset at -5, and
		// one press of 2 takes it back to 0.
		screen.keyPressed(56);
		screen.keyPressed(56);
		assertEquals(-5, scroll(screen));
		screen.keyPressed(50);
		assertEquals(0, scroll(screen));
		// Dragging the pointer to y -20 sets the offset to that same -20.
		screen.pointerDragged(100, -20);
		assertEquals(-20, scroll(screen));

		screen.keyPressed(-6);
		assertEquals(10, Host.state(screen));
		screen.keyPressed(-7);
		assertEquals(3, Host.state(screen));
		screen.keyPressed(-6);
		screen.commandAction((Command) Host.get(screen, "backCommand"), screen);
		assertEquals(3, Host.state(screen));
	}

	@Test
	public void aboutCreditsNameTheMidletAndScrollUpThenStartAgain() throws Exception {
		GameScreen screen = Host.start(640, 360);
		// Two presses of -6 go from the menu to help and on to about.
		screen.keyPressed(-6);
		screen.keyPressed(-6);
		Host.frame(screen);
		assertEquals(10, Host.state(screen));
		TextBox credits = (TextBox) Host.get(screen, "textBox");
		assertTrue(credits.wrappedLines.contains("ModiRunner v1.0.0"));

		int top = scroll(screen);
		Host.frames(screen, 10);
		assertTrue(scroll(screen) < top);
		int last;
		do {
			last = scroll(screen);
			Host.frame(screen);
		} while(scroll(screen) < last && last > -2000);
		// last is the offset in the final frame before the wrap. last plus the box height being at
		// most 3 means the whole box had scrolled above the top.
		assertTrue(last + credits.getHeight() <= 3);
		// After the wrap the credits start again at 360 - 80 = 280.
		assertEquals(360 - 80, scroll(screen));
		Host.tap(screen, "homeSecondSprite");
		assertEquals(3, Host.state(screen));
	}
}
