package com.valvito.Game;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts ModiRunnerMIDlet in MicroEmulator's headless host, set up as org.microemu.app.Headless
 * does it, with --rms memory and the system class loader. Its display paints only when a test
 * calls frame(), so that a test steps the game one paint() at a time.
 */
final class Host implements EmulatorContext {

	static final String JAD = "ModiRunner.jad";
	static ModiRunnerMIDlet midlet;
	static Image buffer;

	private final DisplayComponent displayComponent = new NoUiDisplayComponent() {
		public void repaintRequest(int x, int y, int width, int height) {
		}
	};
	private final InputMethod inputMethod = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();

	/**
	 * Starts the MIDlet with the given descriptor and returns the first screen it shows.
	 */
	static Object launch(int width, int height, String jad) throws InterruptedException {
		System.setProperty("java.awt.headless", "true");
		Common emulator = new Common(new Host());
		String[] args = { "--rms", "memory", "--usesystemclassloader", "--resizableDevice", "" + width, "" + height, ModiRunnerMIDlet.class.getName(), "--propertiesjad", jad };
		emulator.initParams(new ArrayList(Arrays.asList(args)), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		midlet = (ModiRunnerMIDlet) MIDletBridge.getCurrentMIDlet();
		buffer = Image.createImage(width, height);
		for(int i = 0; i < 100 && current() == null; i++)
			Thread.sleep(10);
		return current();
	}

	/**
	 * Starts the MIDlet and waits until the splash has handed the display to the game.
	 */
	static GameScreen start(int width, int height, String jad) throws InterruptedException {
		launch(width, height, jad);
		for(int i = 0; i < 100 && !(current() instanceof GameScreen); i++)
			Thread.sleep(50);
		return (GameScreen) current();
	}

	static GameScreen start(int width, int height) throws InterruptedException {
		return start(width, height, JAD);
	}

	static Object current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * One paint() of the screen, as the display would call it.
	 */
	static void frame(GameScreen screen) {
		screen.paint(buffer.getGraphics());
	}

	static void frames(GameScreen screen, int count) {
		for(int i = 0; i < count; i++)
			frame(screen);
	}

	/**
	 * Paints frames until the screen reaches state, at most 1000.
	 */
	static void until(GameScreen screen, int state) throws Exception {
		for(int i = 0; i < 1000 && state(screen) != state; i++)
			frame(screen);
	}

	/**
	 * Presses and releases the pointer on the middle of a sprite of the screen.
	 */
	static void tap(GameScreen screen, String sprite) throws Exception {
		Sprite s = (Sprite) get(screen, sprite);
		int x = s.getX() + s.getWidth() / 2;
		int y = s.getY() + s.getHeight() / 2;
		screen.pointerPressed(x, y);
		screen.pointerReleased(x, y);
	}

	/**
	 * From the title menu: Fire starts a run, one frame, and a tap in the sky sets the runner off.
	 */
	static void play(GameScreen screen) {
		screen.keyPressed(-5);
		frame(screen);
		screen.pointerPressed(screen.getWidth() / 2, screen.getHeight() / 3);
		screen.pointerReleased(screen.getWidth() / 2, screen.getHeight() / 3);
	}

	/**
	 * Starts a run at 640 x 360 and paints until the entry walk has ended and the ground scrolls.
	 */
	static GameScreen scrolling() throws Exception {
		GameScreen screen = start(640, 360);
		play(screen);
		frames(screen, 16);
		if(get(screen, "scrollStarted") != Boolean.TRUE)
			throw new AssertionError("the ground does not scroll");
		return screen;
	}

	/**
	 * The colour of the last frame at x, y, without alpha.
	 */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static Object get(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static int state(GameScreen screen) throws Exception {
		return getInt(screen, "state");
	}

	static int getInt(Object object, String name) throws Exception {
		return ((Number) get(object, name)).intValue();
	}

	static void set(Object object, String name, Object value) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	public DisplayComponent getDisplayComponent() {
		return displayComponent;
	}

	public InputMethod getDeviceInputMethod() {
		return inputMethod;
	}

	public DeviceDisplay getDeviceDisplay() {
		return deviceDisplay;
	}

	public FontManager getDeviceFontManager() {
		return fontManager;
	}

	public InputStream getResourceAsStream(String name) {
		return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
	}

	public boolean platformRequest(String url) {
		return false;
	}
}
