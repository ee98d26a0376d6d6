/*
 * Checks the library's image scaling and text wrapping inside a started host, which supplies the
 * resources.
 */
package com.valvito.Game;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

import com.valvito.lib.ResourceStore;
import com.valvito.lib.text.BitmapFont;
import com.valvito.lib.text.TextBox;

public class LibraryTest {

	@Test
	public void loadScaledScalesEachFrameAndKeepsTheColumns() throws Exception {
		Host.start(400, 240);
		// man.png cut into 6 frames at 64 percent width and 50 percent height comes out at 44 x 40
		// a frame. The 264-wide sheet therefore splits into exactly six Sprite frames.
		Image sheet = ResourceStore.loadScaled("man.png", 64, 50, 6, 1);
		assertEquals(6 * 44, sheet.getWidth());
		assertEquals(40, sheet.getHeight());
		Sprite sprite = new Sprite(sheet, sheet.getWidth() / 6, sheet.getHeight());
		assertEquals(6, sprite.getFrameSequenceLength());
		assertEquals(44, sprite.getWidth());
	}

	@Test
	public void textBoxWrapsAtNewLinesAndAtTheWidthLessThePadding() throws Exception {
		Host.start(640, 360);
		BitmapFont font = new BitmapFont("/fonts/digital14.fnt").load(1);
		TextBox box = new TextBox(font, "one two three four\nfive", null);
		box.padding = 5;
		// Width 100 less 5 padding on each side leaves 90 for a line. "one two" fits but adding
		// "three" does not, and "five" begins a line after the line break.
		box.setWidth(100);
		box.layout();
		Vector lines = new Vector();
		lines.addElement("one two");
		lines.addElement("three four");
		lines.addElement("five");
		assertEquals(lines, box.wrappedLines);
		// The height is three lines of the 14-pixel font plus 5 padding above and 5 below.
		assertEquals(3 * 14 + 10, box.getHeight());
	}
}
