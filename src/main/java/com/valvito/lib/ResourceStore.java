package com.valvito.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Key/value pairs kept in one record of an RMS record store, and the image helpers that scale the
 * game's art to the screen. The record starts with the format version; a record of another
 * version is not read, and the next commit writes over it.
 */
public final class ResourceStore {

	private RecordStore recordStore;
	private int version;
	private Hashtable entries = new Hashtable();

	public ResourceStore(String name, int version) throws RecordStoreException {
		this.version = version;
		recordStore = RecordStore.openRecordStore(name, true);
		if(recordStore.getNumRecords() == 0)
			return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			if(in.readInt() != version)
				return;
			for(int count = in.readInt(); count > 0; count--)
				entries.put(in.readUTF(), in.readUTF());
		} catch(IOException e) {
			throw new RecordStoreException(e.toString());
		}
	}

	public Hashtable entries() {
		return entries;
	}

	public String get(String key) {
		return (String) entries.get(key);
	}

	public void put(String key, String value) {
		entries.put(key, value);
	}

	public void commit() throws RecordStoreException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(version);
			out.writeInt(entries.size());
			for(Enumeration keys = entries.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) entries.get(key));
			}
		} catch(IOException e) {
			throw new RecordStoreException(e.toString());
		}
		byte[] data = bytes.toByteArray();
		if(recordStore.getNumRecords() == 0)
			recordStore.addRecord(data, 0, data.length);
		else
			recordStore.setRecord(1, data, 0, data.length);
	}

	/**
	 * Loads the image resource name from the root and scales each of its columns x rows frames by
	 * the percentages, so that the sheet stays exactly columns frames wide and rows frames high.
	 * Returns null where the resource can't be read.
	 */
	public static Image loadScaled(String name, int widthPercent, int heightPercent, int columns, int rows) {
		Image image;
		try {
			image = Image.createImage("/" + name);
		} catch(IOException e) {
			System.out.println("ERROR: loading " + name);
			return null;
		}
		int frameWidth = Math.max(1, image.getWidth() / columns * widthPercent / 100);
		int frameHeight = Math.max(1, image.getHeight() / rows * heightPercent / 100);
		return resize(image, frameWidth * columns, frameHeight * rows);
	}

	/**
	 * A copy of image scaled to width x height by nearest neighbour, transparency kept. A sheet of
	 * whole frames scaled to whole frames keeps each frame's pixels inside that frame.
	 */
	public static Image resize(Image image, int width, int height) {
		int sourceWidth = image.getWidth();
		int sourceHeight = image.getHeight();
		int[] source = new int[sourceWidth * sourceHeight];
		image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
		int[] scaled = new int[width * height];
		for(int y = 0; y < height; y++) {
			int row = (y * sourceHeight / height) * sourceWidth;
			for(int x = 0; x < width; x++)
				scaled[y * width + x] = source[row + x * sourceWidth / width];
		}
		return Image.createRGBImage(scaled, width, height, true);
	}
}
