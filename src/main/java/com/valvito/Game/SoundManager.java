package com.valvito.Game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds on MMAPI, one player per id. 0 is the music of a run and loops until stopped,
 * 1 and 2 the crash, 3 a coin, 4 an energy chip, 5 the low-energy alarm and 6 a button click. A
 * sound that can't be played is skipped, so no call throws out of the game's handlers or paint().
 * play() on a sound that is already playing leaves it playing, as Player.start() does.
 */
public final class SoundManager {

	private static final String TYPE = "audio/x-wav";
	private static final String[] FILES = { "/sounds/music.wav", "/sounds/crash1.wav", "/sounds/crash2.wav", "/sounds/coin.wav", "/sounds/energy.wav", "/sounds/lowEnergy.wav", "/sounds/click.wav" };
	private static Player[] players = new Player[FILES.length];

	private SoundManager() {
	}

	/**
	 * Asks the platform for a player of the sounds' content type, and closes it again.
	 */
	public static boolean isSupported() {
		Player player = createPlayer(0);
		if(player == null)
			return false;
		player.close();
		return true;
	}

	public static void init() {
		for(int i = 0; i < FILES.length; i++)
			players[i] = createPlayer(i);
	}

	private static Player createPlayer(int id) {
		try {
			return Manager.createPlayer(SoundManager.class.getResourceAsStream(FILES[id]), TYPE);
		} catch(Exception _ex) {
			return null;
		}
	}

	public static void play(int id) {
		Player player = players[id];
		if(player == null)
			return;
		try {
			// Music that is already started refuses a new loop count, and needs no new start.
			if(id == 0)
				player.setLoopCount(-1);
			player.start();
		} catch(Exception _ex) {
		}
	}

	public static void stop(int id) {
		Player player = players[id];
		if(player == null)
			return;
		try {
			player.stop();
		} catch(Exception _ex) {
		}
	}

	public static void stopAll() {
		for(int i = 0; i < players.length; i++)
			stop(i);
	}
}
