/*
 * Drives the runner into game over through the screen's own paint and input calls. It checks the
 * vote count-up, the kept best score, the replay, home and back routes out of game over, and when
 * an ad is asked for. Ads are counted from the request line the host prints to System.out, so
 * every count depends on that exact text.
 */
package com.valvito.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import com.valvito.lib.ResourceStore;

public class GameOverTest {

	/**
	 * From the title menu or game over: plays a run until the runner hits a block, and paints the
	 * first frame of game over.
	 */
	private static void crash(GameScreen screen) throws Exception {
		// State 3 needs Fire and a tap before a run begins, as Host.play does. In any other state
		// one frame is painted before the tap.
		if(Host.state(screen) == 3)
			Host.play(screen);
		else
			Host.frame(screen);
		// 320, 120 is the middle of the 640 x 360 screen a third of the way down, the same spot
		// Host.play taps.
		screen.pointerPressed(320, 120);
		// until gives up after 1000 frames, so a run that never crashes fails the assert below
		// instead of hanging the test.
		Host.until(screen, 8);
		Host.frame(screen);
		assertEquals(8, Host.state(screen));
	}

	/**
	 * Runs action with System.out captured, and gives the number of ads asked for meanwhile. It
	 * waits for the host to hand the display back to the game after an ad.
	 */
	private static int ads(Runnable action) throws InterruptedException {
		// The old stream is kept and put back in finally, so later output reaches the console even
		// when action throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			action.run();
			Thread.sleep(300);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		String request = "AdLauncher: ad requested for zone placeholder-zone at mid";
		int count = 0;
		// Each search restarts one character past the last match, so each printed request is
		// counted once.
		for(int i = text.indexOf(request); i >= 0; i = text.indexOf(request, i + 1))
			count++;
		return count;
	}

	@Test
	public void aBlockEndsTheRunAndGameOverCountsUpTheVotes() throws Exception {
		GameScreen screen = Host.start(640, 360);
		crash(screen);
		int votes = Host.getInt(screen, "votes");
		assertTrue(votes > 0);
		// After the first game-over frame the shown votes stand at 5, and the count-up adds 5 a
		// frame. With 23 votes, 23 / 5 + 1 = 5 more frames are enough to finish it.
		assertEquals(5, Host.getInt(screen, "displayedVotes"));
		Host.frames(screen, votes / 5 + 1);
		assertEquals(Boolean.TRUE, Host.get(screen, "scoreCountDone"));
	}

	@Test
	public void energyAtZeroEndsTheRun() throws Exception {
		GameScreen screen = Host.scrolling();
		// An energy of 1 means a single frame must bring the run to its crash.
		Host.set(screen, "energy", new Float(1));
		Host.frame(screen);
		assertEquals(Boolean.TRUE, Host.get(screen, "crashed"));
	}

	@Test
	public void theBestScoreIsVotesAndTenPerCoinAndIsKeptOnlyWhenBeaten() throws Exception {
		GameScreen screen = Host.scrolling();
		// 50 coins at 10 each add 500, so with 37 votes the best score is the string "537".
		Host.set(screen, "coinsCollected", new Integer(50));
		crash(screen);
		int best = Host.getInt(screen, "votes") + 500;
		assertEquals("" + best, Host.get(screen, "bestScore"));

		Host.tap(screen, "replaySprite");
		crash(screen);
		assertTrue(Host.getInt(screen, "score") < best);
		// A new store opened as ModiRunner, version 1, still reads the first best under the key
		// First, so the lower second score did not write over it.
		assertEquals("" + best, new ResourceStore("ModiRunner", 1).get("First"));
	}

	@Test
	public void replayStartsANewRunAndHomeReturnsToTheMenu() throws Exception {
		final GameScreen screen = Host.start(640, 360);
		crash(screen);
		Host.tap(screen, "replaySprite");
		// Replay starts a new run in state 6 with the votes back at 0.
		assertEquals(6, Host.state(screen));
		assertEquals(0, Host.getInt(screen, "votes"));

		crash(screen);
		assertEquals(1, ads(new Runnable() {
			public void run() {
				// Key -6 at game over asks for exactly one ad and also starts a new run.
				screen.keyPressed(-6);
			}
		}));
		assertEquals(0, Host.getInt(screen, "votes"));
		// The host hides and shows the game when the ad stand-in hands the display back, which
		// pauses the new run if it has begun by then.
		if(Host.state(screen) == 7)
			screen.keyPressed(-6);
		assertEquals(6, Host.state(screen));

		crash(screen);
		assertEquals(1, ads(new Runnable() {
			public void run() {
				// Key -7 at game over asks for one ad and returns to the title menu, state 3.
				screen.keyPressed(-7);
			}
		}));
		assertEquals(3, Host.state(screen));

		crash(screen);
		// The back command also leads from game over to state 3.
		screen.commandAction((Command) Host.get(screen, "backCommand"), screen);
		assertEquals(3, Host.state(screen));
	}

	@Test
	public void homeFromGameOverAsksForAnAdAndEveryFourthTouchReplayDoes() throws Exception {
		final GameScreen screen = Host.start(640, 360);
		crash(screen);
		Runnable home = new Runnable() {
			public void run() {
				try {
					Host.tap(screen, "homeSprite");
				} catch(Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		assertEquals(1, ads(home));
		assertEquals(3, Host.state(screen));

		int asked = 0;
		// The running total must read 0, 0, 0 and then 1, so only the fourth replay tap in a row
		// asks for an ad.
		for(int replay = 0; replay < 4; replay++) {
			crash(screen);
			asked += ads(new Runnable() {
				public void run() {
					try {
						Host.tap(screen, "replaySprite");
					} catch(Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			assertEquals(replay == 3 ? 1 : 0, asked);
		}
	}

	@Test
	public void noAdIsAskedForWithoutAZone() throws Exception {
		File jad = File.createTempFile("noZone", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		// With the zone property left blank, key -7 must ask for no ad and must still leave game
		// over.
		writer.write("MIDlet-Name: ModiRunner\nMIDlet-Version: 1.0.0\nVSERV_ZONE_ID: \n");
		writer.close();
		final GameScreen screen = Host.start(640, 360, jad.getPath());
		crash(screen);
		assertEquals(0, ads(new Runnable() {
			public void run() {
				screen.keyPressed(-7);
			}
		}));
		assertFalse(Host.state(screen) == 8);
	}
}
