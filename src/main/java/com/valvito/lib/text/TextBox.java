package com.valvito.lib.text;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text in a BitmapFont, wrapped to a width. layout() wraps text at '\n' and at the
 * width less the padding on both sides; each line is then painted at its own place, the first one
 * padding below the top. hAlign 0 puts the lines at the left and 1 centres them. The box has no
 * height of its own, so vAlign leaves the lines where they are.
 */
public final class TextBox {

	public BitmapFont font;
	public String text;
	public int color;
	public int hAlign;
	public int vAlign;
	public int padding;
	public Vector wrappedLines;
	private int width;

	/**
	 * wrappedLines, where not null, holds the lines already wrapped.
	 */
	public TextBox(BitmapFont font, String text, Vector wrappedLines) {
		this.font = font;
		this.text = text;
		this.wrappedLines = wrappedLines;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void layout() {
		wrappedLines = new Vector();
		int lineWidth = width - 2 * padding;
		int start = 0;
		while(start <= text.length()) {
			int end = text.indexOf('\n', start);
			if(end < 0)
				end = text.length();
			wrap(text.substring(start, end), lineWidth);
			start = end + 1;
		}
	}

	/**
	 * Adds one paragraph as lines that fit lineWidth, breaking at spaces. A word wider than
	 * lineWidth stands on a line of its own.
	 */
	private void wrap(String paragraph, int lineWidth) {
		String line = "";
		int start = 0;
		while(start <= paragraph.length()) {
			int end = paragraph.indexOf(' ', start);
			if(end < 0)
				end = paragraph.length();
			String word = paragraph.substring(start, end);
			if(start == 0)
				line = word;
			else if(font.stringWidth(line + " " + word) <= lineWidth)
				line = line + " " + word;
			else {
				wrappedLines.addElement(line);
				line = word;
			}
			start = end + 1;
		}
		wrappedLines.addElement(line);
	}

	public int getHeight() {
		int lines = wrappedLines == null ? 0 : wrappedLines.size();
		return lines * font.getHeight() + 2 * padding;
	}

	public void paint(Graphics g, int x, int y) {
		paintLines(g, x, y, 0, wrappedLines.size());
	}

	/**
	 * Paints the lines from to to - 1, each at its own place in the box.
	 */
	public void paintLines(Graphics g, int x, int y, int from, int to) {
		g.setColor(color);
		if(to > wrappedLines.size())
			to = wrappedLines.size();
		for(int i = from; i < to; i++) {
			String line = (String) wrappedLines.elementAt(i);
			int lineX = x + padding;
			if(hAlign == 1)
				lineX = x + ((width - font.stringWidth(line)) >> 1);
			font.drawString(g, line, lineX, y + padding + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
