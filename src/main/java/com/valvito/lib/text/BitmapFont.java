package com.valvito.lib.text;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed-width font drawn from a glyph image. The descriptor is text, one key=value a line:
 * image (the glyph image's resource), width and height (one glyph's cell) and chars (the
 * characters, in the order of the cells, left to right). The glyphs are drawn in the colour set
 * on the Graphics: each colour gets its own tinted copy of the glyph image, kept for later calls.
 */
public final class BitmapFont {

	private String path;
	private String chars;
	private int glyphWidth;
	private int glyphHeight;
	private int spacing;
	private int[] glyphPixels;
	private int imageWidth;
	private int imageHeight;
	private Hashtable tinted = new Hashtable();

	public BitmapFont(String path) {
		this.path = path;
	}

	/**
	 * Reads the descriptor and its glyph image. spacing is the extra pixels between letters.
	 */
	public BitmapFont load(int spacing) {
		this.spacing = spacing;
		Hashtable values = new Hashtable();
		try {
			InputStream in = getClass().getResourceAsStream(path);
			StringBuffer line = new StringBuffer();
			for(int c = in.read(); c != -1; c = in.read()) {
				if(c != '\n') {
					if(c != '\r')
						line.append((char) c);
				} else {
					putValue(values, line.toString());
					line.setLength(0);
				}
			}
			putValue(values, line.toString());
			in.close();
			chars = (String) values.get("chars");
			glyphWidth = Integer.parseInt((String) values.get("width"));
			glyphHeight = Integer.parseInt((String) values.get("height"));
			Image image = Image.createImage((String) values.get("image"));
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			glyphPixels = new int[imageWidth * imageHeight];
			image.getRGB(glyphPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		} catch(IOException e) {
			System.out.println("ERROR: loading font " + path);
		}
		return this;
	}

	private static void putValue(Hashtable values, String line) {
		int equals = line.indexOf('=');
		if(equals > 0)
			values.put(line.substring(0, equals), line.substring(equals + 1));
	}

	public int getHeight() {
		return glyphHeight;
	}

	int stringWidth(String s) {
		return s.length() * (glyphWidth + spacing);
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(s) >> 1;
		else if((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(s);
		if((anchor & Graphics.VCENTER) != 0)
			y -= glyphHeight >> 1;
		else if((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
			y -= glyphHeight;
		Image glyphs = glyphImage(g.getColor());
		for(int i = 0; i < s.length(); i++) {
			int index = chars.indexOf(s.charAt(i));
			if(index >= 0)
				g.drawRegion(glyphs, index * glyphWidth, 0, glyphWidth, glyphHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += glyphWidth + spacing;
		}
	}

	/**
	 * The glyph image with every pixel in color, each keeping its own alpha.
	 */
	private Image glyphImage(int color) {
		Integer key = new Integer(color);
		Image image = (Image) tinted.get(key);
		if(image == null) {
			int[] pixels = new int[glyphPixels.length];
			for(int i = 0; i < pixels.length; i++)
				pixels[i] = (glyphPixels[i] & 0xff000000) | (color & 0xffffff);
			image = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
			tinted.put(key, image);
		}
		return image;
	}
}
