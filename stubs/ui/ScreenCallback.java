/*
 * Stand-in for the ad SDK's ScreenCallback (the ad network's SDK can't be had here). The SDK calls
 * showCanvas() when an ad closes, so that the MIDlet shows its own screen again.
 */
package ui;

public interface ScreenCallback {
	void showCanvas();
}
