/*
 * Runs the game as a MIDlet: the constructor gets the Display and builds the game screen and logo,
 * startApp passes them to a splash screen with a 2000 ms duration, and showCanvas makes the game
 * screen current.
 */
package com.valvito.Game;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import ui.ScreenCallback;

public class ModiRunnerMIDlet extends MIDlet implements ScreenCallback {
    private Display display;
    private GameScreen canvas;
    private Image logoImage;

    public ModiRunnerMIDlet() {
        this.display = Display.getDisplay(this);
        this.canvas = new GameScreen(this, display);
        try {
            // If the logo cannot be read, logoImage stays null and is still passed to the splash
            // screen.
            this.logoImage = Image.createImage("/logo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    protected void startApp() {
        try {
            new SplashScreen(display, canvas, logoImage, 2000);
        } catch (Exception e) {}
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // A conditional destroy request does nothing, so the MIDlet keeps running.
        if (unconditional) {
            System.gc();
            notifyDestroyed();
        }
    }
    /**
     * ScreenCallback entry point that switches the display to the game screen built in the
     * constructor.
     */
    @Override
    public final void showCanvas() {
        display.setCurrent(canvas);
    }

}
