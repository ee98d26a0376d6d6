/*
 * Stand-in for the ad SDK's AdLauncher (there is no ad network here). It shows no ad: it prints the
 * request, its zone and placement, and hands the screen back to the MIDlet as the SDK does when an
 * ad closes.
 */
package ads;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import ui.ScreenCallback;

public class AdLauncher {

	public AdLauncher(MIDlet midlet, Hashtable properties) {
		System.out.println("AdLauncher: ad requested for zone " + properties.get("zoneId") + " at " + properties.get("showAt"));
		((ScreenCallback) midlet).showCanvas();
	}
}
