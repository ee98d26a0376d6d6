/*
 * Runs an endless side-scrolling runner game on a full-screen MIDP GameCanvas, together with its
 * title, help, about, pause, game-over and exit-confirm screens, all chosen by the integer state
 * field. paint() draws the current state and ends by passing this object to Display.callSerially,
 * whose run() sleeps 50 ms outside a run and then calls repaint(), so paint and run keep each
 * other going as the frame loop. Pointer and key handlers mostly set press flags, change state,
 * toggle sound or reset the game, and the next paint reads those flags, so each button glow shows
 * for exactly one frame. resetGame() must run before every new game to put sprites, ground layers
 * and counters back to their starting values. The best score is kept as text in a ResourceStore
 * under the key "First".
 */
package com.valvito.Game;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStoreException;

import ads.AdLauncher;
import com.valvito.lib.InputController;
import com.valvito.lib.ResourceStore;
import com.valvito.lib.text.BitmapFont;
import com.valvito.lib.text.TextBox;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

	/**
	 * Folder prefix for the button images; loadImage adds a leading slash only to paths that lack
	 * one, so these resolve from the root of the application's resources.
	 */
	private static String imagePath = "/commonPNG";
	private ModiRunnerMIDlet midlet;
	private Display display;
	private int screenHeight;
	private int screenWidth;
	private int centerX;
	private int centerY;
	/**
	 * Screen selector read by paint and every input handler: 3 title, 6 the run itself, 7 paused,
	 * 8 game over, 9 help, 10 about, 12 exit confirm. Starting at 3 opens the game on the title
	 * screen.
	 */
	private int state = 3;
	private Image soundOnImage;
	private Image soundOffImage;
	private Sprite soundButton;
	private Sprite pauseButton;
	private Image pauseImage;
	private boolean running;
	/**
	 * Set once from hasPointerEvents(). It chooses between the touch layout (Back command, tap
	 * controls, duck pad, buttons in the top corners) and the key layout with buttons in the
	 * bottom corners.
	 */
	private boolean touchEnabled;
	private int soundX;
	private int soundY;
	private int pauseX;
	private int pauseY;
	private TextBox textBox;
	private ResourceStore store;
	/**
	 * Added to jumpVelocity every frame of a jump and to fallStep every frame of the crash fall;
	 * resetGame sets it per width and the vote thresholds in paint raise it.
	 */
	private float gravity = 0;
	/**
	 * Milliseconds of each 50 ms run frame that are left unslept; the timing step near the end of
	 * the run frame uses it for both the sleep and the catch-up loop.
	 */
	private int frameBudget = 0;
	private int margin = 0;
	/**
	 * Counts replays from the game-over screen so that every fourth replay shows an ad.
	 */
	private int retryCount = 0;
	private Command backCommand;
	private boolean soundOn = true;
	private Sprite playButton = null;
	private Sprite helpButton = null;
	private Sprite exitButton = null;
	private int titleFrameCounter = 0;
	private int titleFrameDelay = 0;
	/**
	 * Runs from 1000 down to 0: each scrolling frame takes 1, a collected chip restores 1000, and
	 * reaching 0 ends the run just like hitting a block.
	 */
	private float energy = 0;
	private int barX = 0;
	private int barY = 0;
	private int coinIconX = 0;
	private int coinIconY = 0;
	private int coinBaseY = 0;
	private int chipBaseY = 0;
	private int pauseMargin = 0;
	/**
	 * Added to centerY to give the jump landing line. It is 20 on every width, the same as the +20
	 * in groundY, so a jump always ends back on the ground line.
	 */
	private int landingOffset = 0;
	private int blinkCounter = 0;
	private int blinkColor = 0;
	private int ambientX;
	private int ambientY;
	private boolean ambientLeft = true;
	private boolean ambientUp = true;
	private int ambientStep = 2;
	private int aboutScrollY = 0;
	private int aboutScrollCounter = 0;
	/**
	 * Value shown by the game-over count-up before the final totals replace it.
	 */
	private int displayedVotes = 0;
	private int countUpDelay = 0;
	private boolean scoreCountDone = false;
	private int votesLabelOffset = 0;
	private int chipFrameCounter = 0;
	private int chipFrameDelay = 0;
	private int labelGapX = 0;
	private int labelLineGap = 0;
	private int avoidFrameCounter;
	private int avoidFrameDelay;
	/**
	 * Votes plus ten per coin, recomputed on each frame of the crash fall just before the best
	 * score is compared and saved.
	 */
	private int score = 5;
	/**
	 * Best score as stored text; loadBestScore puts "0" here while the store has no entries.
	 */
	private String bestScore = "";
	private boolean jumping = false;
	private int pointerX = 0;
	private int pointerY;
	private boolean ducking = false;
	private boolean leftButtonPressed = false;
	private boolean rightButtonPressed = false;
	private boolean playButtonPressed = false;
	private Sprite backgroundSprite;
	private Image backgroundImage;
	private Image pipeImage;
	private Image pillarImage;
	private Image helpImage;
	private Sprite runnerSprite;
	private Sprite fallSprite;
	private Sprite titleRunnerSprite;
	private Sprite rollSprite;
	private Sprite rollTouchSprite;
	private Sprite blackboxSprite;
	private TiledLayer[] groundLayers;
	private Image blockTileImage;
	private Sprite glassSprite;
	private Sprite glowSprite;
	private Sprite glowSmallSprite;
	private Sprite coinSprite;
	private Sprite coinIconSprite;
	private Sprite energySprite;
	private Sprite titleSprite;
	private Sprite[] chipSprites;
	private Sprite pipeSprite;
	private Sprite[] pillarSprites;
	private Sprite aboutSprite;
	private Sprite replaySprite;
	private Sprite homeSprite;
	private Sprite homeSecondSprite;
	private Sprite yesSprite;
	private Sprite starsSprite;
	private Sprite textPanelSprite;
	private Sprite flagSprite;
	private int unusedCounter = 0;
	private int tileWidth;
	private int tileHeight;
	private int runnerWidth;
	private int runnerHeight;
	private int rollWidth;
	private int rollHeight;
	private int coinWidth;
	private int coinHeight;
	private int soundWidth;
	private int soundHeight;
	/**
	 * Pixel widths of the two ground layers, each 20 cells wide; used to place one layer directly
	 * behind the other so the obstacle strip has no gap.
	 */
	private int[] groundWidths = { 0, 0 };
	private int[] groundHeights = { 0, 0 };
	private int[] chipWidths = { 0, 0, 0 };
	/**
	 * Same values as chipWidths; chipSizes[0] sets the chip spawn height range and chipBaseY.
	 */
	private int[] chipSizes = { 0, 0, 0 };
	private int glowWidth;
	private int glowHeight;
	private int glassWidth;
	private int glassHeight;
	private int playWidth;
	private int playHeight;
	private int glowSmallWidth;
	private int glowSmallHeight;
	private Image glassImage;
	private BitmapFont digitalFont14;
	private BitmapFont digitalFont16;
	private BitmapFont digitalFont18;
	private BitmapFont scoreFont;
	private BitmapFont titleFont;
	private String fontPath = "/fonts";
	private int backgroundScroll = 0;
	/**
	 * y of the runner's feet; the runner and fall sprites are drawn at runnerY - runnerHeight.
	 */
	private float runnerY = 0;
	/**
	 * Negative while rising; a jump starts it at -jumpPower and gravity adds to it every frame.
	 */
	private float jumpVelocity = 0;
	private float jumpPower = 0;
	/**
	 * Ground line, centerY + 20, set in resetGame; pipe, pillars, ground layers and the rolling
	 * sprite are all placed relative to it.
	 */
	private int groundY = 0;
	private Random random;
	private boolean crashed = false;
	/**
	 * Becomes true once the runner has walked in from x=0 to x=runnerWidth; until then nothing
	 * scrolls, no votes are counted and no energy is spent.
	 */
	private boolean scrollStarted = false;
	private int scrollSpeed = 0;
	/**
	 * Rises by 1 per scrolling frame while the fall sprite is hidden; it is the base of the score
	 * and the key of the difficulty table.
	 */
	private int votes = 0;
	private int coinsCollected = 0;
	/**
	 * Vertical step of the crash fall; resetGame starts it at -jumpImpulse so the fall begins with
	 * a hop upward.
	 */
	private int fallStep = 0;
	private int jumpImpulse = 0;
	/**
	 * screenWidth / 3, so the three pillars start evenly spread over the screen: on 640 wide, at x
	 * = 0, 213 and 426.
	 */
	private int pillarSpacing;
	private int scrollOffset = 0;
	private int runnerStep = 0;
	private int backgroundWidth = 0;
	private int pipeHeight = 0;
	private int pillarWidth = 0;
	private int runnerFrameCounter = 0;
	private int spareCounter = 0;
	private int scrollStep = 0;
	private int flagX;
	private int flagY;
	/**
	 * Set by the first showAd call, which reads the zone id once; later calls reuse the cached
	 * adZoneId.
	 */
	private boolean adsInitialized = false;
	private String adZoneId = null;

	/**
	 * Builds the canvas for the given MIDlet and display. Order matters: assets load first, then
	 * fonts, because resetGame positions sprites and reads sizes and fonts set up by both.
	 */
	protected GameScreen(final ModiRunnerMIDlet midlet, final Display display) {
		// false keeps key events flowing to keyPressed and keyReleased, which handle all key input
		// here.
		super(false);
		setFullScreenMode(true);
		this.midlet = midlet;
		this.display = display;
		// The Back command and its listener are only added on touch devices; on key devices the
		// soft keys -6 and -7 do the same work in keyPressed.
		touchEnabled = hasPointerEvents();
		if(touchEnabled) {
			backCommand = new Command("Back", Command.BACK, 1);
			addCommand(backCommand);
			setCommandListener(this);
		}
		screenWidth = getWidth();
		screenHeight = getHeight();
		// known portrait resolutions are treated as their landscape equivalent
		if(screenWidth == 360 && screenHeight == 640) {
			screenWidth = 640;
			screenHeight = 360;
		} else if(screenWidth == 240 && screenHeight == 400) {
			screenWidth = 400;
			screenHeight = 240;
		}
		// Taken from the possibly swapped size, so on a 360x640 screen the centre is (320, 180).
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		random = new Random();
		try {
			store = new ResourceStore("ModiRunner", 1);
		} catch(RecordStoreException _ex) {
		}
		// Must come before resetGame: it creates every sprite and the ground layers that resetGame
		// repositions and fills.
		loadAssets();
		// Fonts are loaded before resetGame because it assigns scoreFont from them.
		digitalFont14 = new BitmapFont(fontPath + "/digital14.fnt").load(1);
		digitalFont16 = new BitmapFont(fontPath + "/digital16.fnt").load(1);
		digitalFont18 = new BitmapFont(fontPath + "/digital18.fnt").load(1);
		titleFont = new BitmapFont(fontPath + "/fontForStatrGame.fnt").load(1);
		// One TextBox is shared by the portrait notice and the about screen; each user sets text,
		// font and colour again and calls layout() before painting.
		textBox = new TextBox(digitalFont14, "", null);
		textBox.hAlign = 1;
		textBox.vAlign = 1;
		textBox.wrappedLines = null;
		textBox.setWidth(screenWidth);
		// How much of the 50 ms frame the run frame leaves unslept, per supported width. Any other
		// width keeps 0 and is covered by the portrait notice anyway.
		switch(screenWidth) {
		case 640:
			frameBudget = 30;
			break;
		case 400:
			frameBudget = 5;
			break;
		case 320:
			frameBudget = 2;
			break;
		case 240:
			frameBudget = 2;
			break;
		}
		resetGame();
		// Sound is only initialised when SoundManager reports support; the play and stop calls
		// elsewhere are not guarded by this check.
		if(SoundManager.isSupported())
			SoundManager.init();
	}

	/**
	 * Every non-run state calls this at the top of its paint, so leaving a run stops all sound
	 * once. Because running becomes false, coming back to state 6 needs another tap or fire press
	 * before the world moves again.
	 */
	private void pauseIfRunning() {
		if(running) {
			running = false;
			SoundManager.stopAll();
		}
	}

	/**
	 * Draws one frame of the current state, then covers the screen with a notice on unsupported
	 * widths, and finally queues run() through callSerially, which repaints again and so keeps the
	 * frame loop alive.
	 */
	public final void paint(Graphics g) {
		switch(state) {
		case 3:
			pauseIfRunning();
			drawScene(g);
			// Touch layout puts the play button at mid-height; the key layout puts it on the
			// bottom edge, away from the title.
			int buttonY = centerY;
			if(!touchEnabled)
				buttonY = screenHeight - playHeight;
			if(playButton != null) {
				// While the finger is down the button is drawn 5 px lower as press feedback;
				// pointerReleased clears the flag.
				if(playButtonPressed)
					playButton.setPosition(centerX - (playWidth >> 1), buttonY + 5);
				else
					playButton.setPosition(centerX - (playWidth >> 1), buttonY);
				playButton.paint(g);
			}
			if(helpButton != null) {
				// The button is inset by (glowSmallWidth - soundWidth) >> 1, because minus binds
				// tighter than shift; with a 60 px glow and a 40 px button it sits 10 px from the
				// left and bottom, centred in the glow.
				helpButton.setPosition(glowSmallWidth - soundWidth >> 1, screenHeight - soundHeight - (glowSmallWidth - soundWidth >> 1));
				glowSmallSprite.setPosition(0, screenHeight - soundHeight - (glowSmallWidth - soundWidth));
				helpButton.paint(g);
			}
			// The glow is painted over the button for this one frame and the flag is cleared, so a
			// press flashes for a single frame.
			if(leftButtonPressed) {
				leftButtonPressed = false;
				glowSmallSprite.paint(g);
			}
			// indexOf gives -1 when the name is absent and 0 when it starts the string; the exit
			// button is drawn in both cases and hidden only when the name appears later in the
			// platform string.
			int platformIndex = System.getProperty("microedition.platform").indexOf("Nokia_Asha_1_2");
			if(platformIndex <= 0 && exitButton != null) {
				exitButton.setPosition(screenWidth - soundWidth - (glowSmallWidth - soundWidth >> 1), screenHeight - soundHeight - (glowSmallHeight - soundHeight >> 1));
				glowSmallSprite.setPosition(screenWidth - soundWidth - (glowSmallWidth - soundWidth), screenHeight - soundHeight - (glowSmallHeight - soundHeight));
				exitButton.paint(g);
			}
			if(rightButtonPressed) {
				rightButtonPressed = false;
				glowSmallSprite.paint(g);
			}
			// Title sits horizontally centred at a quarter of the screen height, and the title
			// runner is centred on it at the same top edge.
			titleSprite.setPosition(centerX - (titleSprite.getWidth() >> 1), screenHeight >> 2);
			titleSprite.paint(g);
			titleRunnerSprite.setPosition(((titleSprite.getX() + (titleSprite.getWidth() >> 1)) - (runnerWidth >> 1)), titleSprite.getY());
			titleRunnerSprite.paint(g);
			// The counter resets once it reaches titleFrameDelay and then counts up again, so the
			// runner advances one frame every titleFrameDelay frames: every frame on 640 wide
			// (delay 1) and every second frame elsewhere (delay 2).
			if(titleFrameCounter >= titleFrameDelay) {
				titleFrameCounter = 0;
				titleRunnerSprite.nextFrame();
			}
			titleFrameCounter++;
			break;

		case 6:
			// Start time for the frame pacing at the end of this case.
			long startTime = System.currentTimeMillis();
			int steps = 0;
			backgroundSprite.setPosition(0, 0);
			backgroundSprite.paint(g);

			flagSprite.setPosition(flagX, flagY);
			flagSprite.paint(g);
			flagSprite.nextFrame();
			// The runner walks in by runnerStep px a frame until its x equals runnerWidth; from
			// then on it stays put and the world scrolls instead.
			if(runnerSprite.getX() != runnerWidth && running)
				runnerSprite.move(runnerStep, 0);
			else
			if(running)
				scrollStarted = true;
			if(scrollStarted && running) {
				scrollOffset -= scrollStep;
				coinSprite.move(-scrollSpeed, 0);
				// A pillar that has fully left the screen jumps back to the right edge, so three
				// sprites give an endless row.
				for(int i1 = 0; i1 < pillarSprites.length; i1++) {
					if(pillarSprites[i1].getX() + pillarWidth <= 0)
						pillarSprites[i1].setPosition(screenWidth, groundY + pipeHeight);
					pillarSprites[i1].move(-scrollSpeed, 0);
				}

				// During scrolling the runner and the fall sprite share x = runnerWidth, and their
				// y follows runnerY so the fall starts where the runner was.
				runnerSprite.setPosition(runnerWidth, (int)runnerY - runnerHeight);
				fallSprite.setPosition(runnerWidth, (int)runnerY - runnerHeight);
				for(int i1 = 0; i1 < groundLayers.length; i1++)
					groundLayers[i1].move(-scrollSpeed, 0);

				// A layer that has fully scrolled off is replaced by a new empty TiledLayer placed
				// right after the other one and then given fresh blocks. A new layer is needed
				// because randomizeGround only sets cells and never clears old ones.
				if(groundLayers[0].getX() + groundWidths[0] <= 0) {
					groundLayers[0] = new TiledLayer(20, 2, blockTileImage, tileWidth, tileHeight);
					groundLayers[0].setPosition(groundLayers[1].getX() + groundWidths[1], groundLayers[1].getY());
					randomizeGround(0);
				}
				if(groundLayers[1].getX() + groundWidths[1] <= 0) {
					groundLayers[1] = new TiledLayer(20, 2, blockTileImage, tileWidth, tileHeight);
					groundLayers[1].setPosition(groundLayers[0].getX() + groundWidths[0], groundLayers[0].getY());
					randomizeGround(1);
				}
				// Jump physics example on 640 wide: velocity starts at -20 and gravity 1.7 is
				// added before each move, giving steps of -18.3, -16.6 and so on; the rise lasts
				// 11 frames and peaks about 108 px above the ground.
				if(jumping && !crashed)
					if(runnerSprite.getY() + runnerHeight + jumpVelocity <= centerY + landingOffset) {
						runnerSprite.setFrame(0);
						jumpVelocity += gravity;
						runnerY += jumpVelocity;
					} else {
						runnerY = centerY + landingOffset;
						jumping = false;
					}
				// Votes and energy only change while the fall sprite is hidden. At one unit per
				// frame a full 1000 energy lasts 1000 scrolling frames, at least 50 s at the 50 ms
				// frame length, unless a chip refills it.
				if(!fallSprite.isVisible()) {
					votes++;
					energy--;
				}
			}

			coinSprite.paint(g);
			starsSprite.paint(g);
			starsSprite.move(-scrollSpeed, 0);
			// Paint order sets layering: coin, stars and pillars first, then pipe, runner and the
			// ground blocks on top.
			pillarSprites[0].paint(g);
			pillarSprites[1].paint(g);
			pillarSprites[2].paint(g);
			pipeSprite.setPosition(0, groundY);
			pipeSprite.paint(g);
			runnerSprite.paint(g);
			rollSprite.paint(g);
			if(running) {
				if(runnerFrameCounter >= 0) {
					runnerFrameCounter = 0;
					runnerSprite.nextFrame();
					rollSprite.nextFrame();
				}
				runnerFrameCounter++;
			}
			// Ground layers are only painted once their left edge has reached the screen; a layer
			// still waiting to the right is skipped.
			for(int i1 = 0; i1 < groundLayers.length; i1++)
				if(groundLayers[i1].getX() < screenWidth)
					groundLayers[i1].paint(g);

			// The respawn y is coinBaseY + coinHeight - nextInt(soundHeight). Because coinBaseY is
			// two tiles plus one coin height above the ground, the coin's top lands between the
			// top of the block rows and up to soundHeight - 1 px higher.
			if(coinSprite.getX() + coinWidth <= 0) {
				coinSprite.setPosition(screenWidth + coinWidth, coinBaseY - (random.nextInt(soundHeight) - coinHeight));
				coinSprite.setVisible(true);
			}
			// A coin that overlaps a block is pushed further out to screenWidth + 3 coin widths at
			// a new height; the overlap is checked again on the next frame.
			if(coinSprite.collidesWith(groundLayers[0], true) || coinSprite.collidesWith(groundLayers[1], true))
				coinSprite.setPosition(screenWidth + 3 * coinWidth, coinBaseY - (random.nextInt(soundHeight) - coinHeight));
			// Either the standing or the rolling sprite can collect. The star burst starts where
			// the coin was, and sound plays only when sound is on, the device is touch and the
			// width is not 320.
			if(runnerSprite.collidesWith(coinSprite, true) || rollSprite.collidesWith(coinSprite, true)) {
				starsSprite.setPosition(coinSprite.getX(), coinSprite.getY());
				coinsCollected++;
				if(soundOn && screenWidth != 320 && touchEnabled)
					SoundManager.play(3);
				starsSprite.setVisible(true);
				coinSprite.setPosition(screenWidth + coinWidth, coinBaseY - (random.nextInt(soundHeight) - coinHeight));
				coinSprite.setVisible(true);
			}
			// The burst plays frames 0 to 5 and then hides and rewinds to 0, so it is ready for
			// the next coin.
			if(starsSprite.getFrame() != 5 && starsSprite.isVisible()) {
				starsSprite.nextFrame();
			} else {
				starsSprite.setVisible(false);
				starsSprite.setFrame(0);
			}
			// When any chip has left the screen, the current energy band picks which chip index
			// respawns: chip 0 between 700 and 900, chip 1 between 500 and 600, chip 2 between 100
			// and 400. Outside those bands nothing respawns.
			for(int i1 = 0; i1 < chipSprites.length; i1++) {
				if(chipSprites[i1].getX() + chipWidths[i1] <= 0) {
					chipSprites[i1].setVisible(false);
					if(energy < 900F && energy > 700F) {
						// Random.nextInt needs a positive bound. The difference is made
						// non-negative here, and a zero range uses chipBaseY directly instead of
						// calling nextInt(0), which would throw.
						int range = soundButton.getHeight() - chipSizes[0];
						if(range < 0)
							range = -range;
						if(range == 0)
							chipSprites[0].setPosition(screenWidth + chipSprites[0].getWidth(), chipBaseY);
						else
							chipSprites[0].setPosition(screenWidth + chipSprites[0].getWidth(), chipBaseY - random.nextInt(range));
						// Each spawn picks a random frame out of the 35 in the chip sheet.
						chipSprites[0].setFrame(random.nextInt(35));
						chipSprites[0].setVisible(true);
					} else
					if(energy < 600F && energy > 500F) {
						chipSprites[1].setPosition(screenWidth + chipSprites[1].getWidth(), chipBaseY - random.nextInt(soundButton.getHeight()));
						chipSprites[1].setFrame(random.nextInt(35));
						chipSprites[1].setVisible(true);
					} else
					if(energy < 400F && energy > 100F) {
						chipSprites[2].setPosition(screenWidth + chipSprites[2].getWidth(), chipBaseY - random.nextInt(soundButton.getHeight()));
						chipSprites[2].setFrame(random.nextInt(35));
						chipSprites[2].setVisible(true);
					}
				}
				chipSprites[i1].paint(g);
				chipSprites[i1].move(-scrollSpeed, 0);
				// Only a visible chip can be collected. It is hidden at once so it cannot refill
				// energy twice, and energy goes back to the full 1000.
				if(chipSprites[i1].isVisible() && runnerSprite.collidesWith(chipSprites[i1], true)) {
					if(soundOn && screenWidth != 320 && touchEnabled)
						SoundManager.play(4);
					chipSprites[i1].setVisible(false);
					energy = 1000F;
				}
			}

			// The duck pad sits in the bottom-left corner: the glass is centred inside the glow
			// area, and the small rolling figure is drawn on the glass.
			if(touchEnabled) {
				glassSprite.setPosition((glowWidth - glassWidth) / 2, screenHeight - (glassHeight + (glowHeight - glassHeight) / 2));
				glowSprite.setPosition(0, screenHeight - glowHeight);
				rollTouchSprite.setPosition(glassSprite.getX() + rollWidth / 4, glassSprite.getY() + (rollHeight / 2 + 5));
				glassSprite.paint(g);
			}
			// A hit by the standing or the rolling sprite against a non-empty cell of either
			// layer, or empty energy, starts the crash. The crashed flag makes the sounds and the
			// reset of jumpVelocity happen once.
			if(!crashed && (runnerSprite.isVisible() || rollSprite.isVisible()) && (runnerSprite.collidesWith(groundLayers[0], true) || rollSprite.collidesWith(groundLayers[0], true) || runnerSprite.collidesWith(groundLayers[1], true) || rollSprite.collidesWith(groundLayers[1], true) || energy <= 0.0F)) {
				if(soundOn && screenWidth != 320 && touchEnabled) {
					SoundManager.play(2);
					SoundManager.play(1);
				}
				runnerSprite.setVisible(false);
				rollSprite.setVisible(false);
				crashed = true;
				jumpVelocity = 0.0F;
			}
			fallSprite.paint(g);
			// Runs on every frame after the crash: the fall animation plays and runnerY moves by
			// fallStep, with its integer truncation described below.
			if(crashed) {
				fallSprite.setVisible(true);
				fallSprite.nextFrame();
				// fallStep is an int, so the compound add truncates. From -20 with gravity 1.7 it
				// goes to -18, then -16, and so on. The sprite hops up first and then drops faster
				// each frame.
				fallStep += gravity;
				runnerY += fallStep;
				jumping = false;
				try {
					// Example: 250 votes and 4 coins give 250 + 40 = 290.
					score = votes + (coinsCollected * 10);
					// The first positive score is written into an empty store; after that a score
					// is written only when it beats the stored value. Since the score is rechecked
					// each fall frame, the store is written at most once per run once it holds
					// this run's score.
					int recordCount = store.entries().size();
					if(recordCount == 0 && score > 0) {
						store.put("First", score + "");
						store.commit();
					} else if(score > Integer.parseInt(store.get("First"))) {
						store.put("First", score + "");
						store.commit();
					}
					loadBestScore();
				} catch(RecordStoreException _ex) {
				}
				// When the fall sprite's top reaches the bottom of the screen, sound 0 stops and
				// the game-over screen (state 8) takes over.
				if(fallSprite.getY() >= screenHeight) {
					SoundManager.stop(0);
					state = 8;
				}
			} else
			if(ducking && !jumping) {
				rollSprite.setPosition(runnerSprite.getX(), groundY - rollHeight);
				runnerSprite.setVisible(false);
				rollSprite.setVisible(true);
				if(touchEnabled) {
					rollTouchSprite.nextFrame();
					glowSprite.paint(g);
				}
			} else {
				runnerSprite.setVisible(true);
				rollSprite.setVisible(false);
				if(touchEnabled)
					rollTouchSprite.setFrame(0);
			}
			if(touchEnabled)
				rollTouchSprite.paint(g);

			// Difficulty rises at fixed vote counts; 240 and 320 wide share one table. The
			// exact-equality cases only fire because votes rise by exactly 1 per frame, so each
			// threshold is passed once.
			switch(screenWidth) {
			case 240:
				switch(votes) {
				case 200:
					gravity = 2.1F;
					scrollSpeed = 8;
					break;
				case 500:
					gravity = 2.2F;
					scrollSpeed = 9;
					break;
				case 800:
					gravity = 2.3F;
					scrollSpeed = 10;
					break;
				case 1200:
					gravity = 2.4F;
					scrollSpeed = 11;
					break;
				case 1600:
					gravity = 2.5F;
					scrollSpeed = 12;
					break;
				case 1900:
					gravity = 2.6F;
					scrollSpeed = 13;
					break;
				}
				break;
			case 320:
				switch(votes) {
				case 200:
					gravity = 2.1F;
					scrollSpeed = 8;
					break;
				case 500:
					gravity = 2.2F;
					scrollSpeed = 9;
					break;
				case 800:
					gravity = 2.3F;
					scrollSpeed = 10;
					break;
				case 1200:
					gravity = 2.4F;
					scrollSpeed = 11;
					break;
				case 1600:
					gravity = 2.5F;
					scrollSpeed = 12;
					break;
				case 1900:
					gravity = 2.6F;
					scrollSpeed = 13;
					break;
				}
				break;
			case 400:
				switch(votes) {
				case 200:
					gravity = 1.9F;
					scrollSpeed = 10;
					break;
				case 500:
					gravity = 2.0F;
					scrollSpeed = 11;
					break;
				case 800:
					gravity = 2.1F;
					scrollSpeed = 12;
					break;
				case 1200:
					gravity = 2.2F;
					scrollSpeed = 13;
					break;
				case 1600:
					gravity = 2.3F;
					scrollSpeed = 14;
					break;
				case 1900:
					gravity = 2.4F;
					scrollSpeed = 15;
					break;
				case 2100:
					gravity = 2.5F;
					scrollSpeed = 16;
					break;
				case 2400:
					gravity = 2.6F;
					scrollSpeed = 17;
					break;
				}
				break;
			case 640:
				switch(votes) {
				case 200:
					gravity = 1.8F;
					scrollSpeed = 10;
					break;
				case 500:
					gravity = 1.9F;
					scrollSpeed = 11;
					break;
				case 800:
					gravity = 2.0F;
					scrollSpeed = 12;
					break;
				case 1000:
					gravity = 2.1F;
					scrollSpeed = 13;
					break;
				case 1200:
					gravity = 2.2F;
					scrollSpeed = 14;
					break;
				case 1400:
					gravity = 2.3F;
					scrollSpeed = 15;
					break;
				case 1600:
					gravity = 2.4F;
					scrollSpeed = 16;
					break;
				case 1800:
					gravity = 2.5F;
					scrollSpeed = 17;
					break;
				}
				break;
			}
			if(0 <= -backgroundWidth)
				backgroundScroll = 0;
			if(scrollOffset <= 0)
				scrollOffset = 0;
			// The prompt blinks while the run waits for its first tap. The counter rises by 2 a
			// frame, giving red for counter values 2 to 28 and green for 30 to 58, then it resets
			// at 60, so the cycle is about 30 frames.
			if(!running) {
				blinkCounter += 2;
				if(blinkCounter < 30)
					blinkColor = 0xff0000;
				else
				if(blinkCounter >= 30 && blinkCounter < 60)
					blinkColor = 65280;
				else
				if(blinkCounter == 60)
					blinkCounter = 0;
				g.setColor(blinkColor);
				if(touchEnabled) {
					if(screenWidth == 640)
						titleFont.drawString(g, "Tap to Start", screenWidth >> 1, screenHeight >> 2, 17);
					else
					if(screenWidth == 400)
						digitalFont18.drawString(g, "Tap to Start", screenWidth >> 1, screenHeight >> 2, 3);
					else
					if(screenWidth == 320)
						digitalFont18.drawString(g, "Tap to Start", screenWidth >> 1, screenHeight >> 2, 3);
					else
						digitalFont18.drawString(g, "Tap to Start", screenWidth >> 1, screenHeight >> 2, 3);
				} else
				if(screenWidth == 320)
					digitalFont18.drawString(g, "Press Fire/5 to Start", screenWidth >> 1, screenHeight >> 2, 3);
				else
					digitalFont18.drawString(g, "Press Fire/5 to Start", screenWidth >> 1, screenHeight >> 2, 3);
			}
			// The bar is 80 px at full energy, so energy 1000 gives 80 px, 500 gives 40 px and 99
			// gives 7 px.
			int barWidth = (int)((energy / 1000F) * 80F);
			// Below 100 energy the bar turns red and the warning sound plays (same sound
			// conditions as for coins); otherwise that sound is stopped and the bar is green.
			if(energy < 100F) {
				if(soundOn && screenWidth != 320 && touchEnabled)
					SoundManager.play(5);
				g.setColor(0xff0000);
			} else {
				SoundManager.stop(5);
				g.setColor(65280);
			}
			g.fillRect(barX, barY, barWidth, 10);
			g.setColor(0);
			g.drawRect(barX, barY, 80, 10);
			energySprite.setPosition(barX - energySprite.getWidth() - 5, barY);
			energySprite.paint(g);
			coinIconSprite.setPosition(coinIconX, coinIconY);
			coinIconSprite.paint(g);
			coinIconSprite.nextFrame();
			g.setColor(0xffffff);
			// HUD line at the top centre shows this run's votes and the stored best score.
			scoreFont.drawString(g, "Votes: " + votes + " best: " + bestScore, screenWidth >> 1, 0, 17);
			scoreFont.drawString(g, " : " + coinsCollected, coinIconX + (coinWidth + coinWidth / 3), coinIconY, 17);
			// The glow is moved behind each HUD button in turn and painted only when that button's
			// press flag is set, after which the flag clears.
			glowSmallSprite.setPosition(pauseX, pauseY);
			if(rightButtonPressed) {
				rightButtonPressed = false;
				glowSmallSprite.paint(g);
			}
			pauseButton.setPosition(pauseX + (glowSmallWidth - soundWidth >> 1), pauseY + (glowSmallHeight - soundHeight >> 1));
			glowSmallSprite.setPosition(soundX, soundY);
			soundButton.setPosition(soundX + (glowSmallWidth - soundWidth >> 1), soundY + (glowSmallHeight - soundHeight >> 1));
			if(leftButtonPressed) {
				leftButtonPressed = false;
				glowSmallSprite.paint(g);
			}
			pauseButton.paint(g);
			soundButton.paint(g);
			// Example on 640 wide with a 30 ms budget: a 12 ms frame leaves 38, so it sleeps 8 ms.
			// A 40 ms frame leaves 10, which is below 30, so the loop below runs one catch-up
			// step, adds 50 and stops. At most 5 steps run.
			int remainingTime = (int)(50L - (System.currentTimeMillis() - startTime));
			if(remainingTime > frameBudget)
				try {
					Thread.sleep(remainingTime - frameBudget);
				} catch(InterruptedException _ex) {
				}
			// catch up on skipped frames for the ambient movement
			for(; remainingTime < frameBudget && steps < 5; remainingTime += 50, steps++) {
				if(running) {
					// The point bounces between 0 and the screen edges, moving ambientStep px on
					// each axis per step and turning back once it reaches an edge.
					if(ambientX <= 0)
						ambientLeft = false;
					else
					if(ambientX >= screenWidth)
						ambientLeft = true;
					if(ambientY <= 0)
						ambientUp = false;
					else
					if(ambientY >= screenHeight)
						ambientUp = true;
					if(ambientLeft)
						ambientX -= ambientStep;
					else
						ambientX += ambientStep;
					if(ambientUp)
						ambientY -= ambientStep;
					else
						ambientY += ambientStep;
				}
			}

			break;

		// Paused screen. running stays false, so after replay the run waits for a tap or fire
		// before anything moves again.
		case 7:
			pauseIfRunning();
			running = false;
			backgroundSprite.setPosition(0, 0);
			backgroundSprite.paint(g);
			textPanelSprite.setPosition(centerX - (textPanelSprite.getWidth() >> 1), centerY - (textPanelSprite.getHeight() >> 1));
			textPanelSprite.paint(g);
			g.setColor(65280);
			digitalFont18.drawString(g, "paused", centerX, centerY, 17);
			// Replay sits bottom-left and home bottom-right; the glow is placed under each so a
			// press flag lights the right corner.
			replaySprite.setPosition(5, screenHeight - replaySprite.getHeight() - 5);
			replaySprite.paint(g);
			glowSmallSprite.setPosition(0, screenHeight - glowSmallSprite.getHeight());
			if(leftButtonPressed) {
				leftButtonPressed = false;
				glowSmallSprite.paint(g);
			}
			homeSprite.setPosition(screenWidth - homeSprite.getWidth() - 5, screenHeight - replaySprite.getHeight() - 5);
			glowSmallSprite.setPosition(screenWidth - glowSmallSprite.getWidth(), screenHeight - glowSmallSprite.getHeight());
			homeSprite.paint(g);
			if(rightButtonPressed) {
				rightButtonPressed = false;
				glowSmallSprite.paint(g);
			}
			break;

		// Game-over screen over the still drifting backdrop. Replay and home positions use the
		// same inset rule as the title buttons.
		case 8:
			pauseIfRunning();
			drawScene(g);
			replaySprite.setPosition(glowSmallWidth - soundWidth >> 1, screenHeight - soundHeight - (glowSmallWidth - soundWidth >> 1));
			replaySprite.paint(g);
			glowSmallSprite.setPosition(0, screenHeight - glowSmallHeight);
			if(leftButtonPressed) {
				leftButtonPressed = false;
				glowSmallSprite.paint(g);
			}
			homeSprite.setPosition(screenWidth - soundWidth - (glowSmallWidth - soundWidth >> 1), screenHeight - replaySprite.getHeight() - (glowSmallWidth - soundWidth >> 1));
			glowSmallSprite.setPosition(screenWidth - glowSmallWidth, screenHeight - glowSmallHeight);
			if(rightButtonPressed) {
				rightButtonPressed = false;
				glowSmallSprite.paint(g);
			}
			homeSprite.paint(g);
			textPanelSprite.setPosition(centerX - (textPanelSprite.getWidth() >> 1), centerY - (textPanelSprite.getHeight() >> 1));
			textPanelSprite.paint(g);
			g.setColor(0xff6600);
			if(screenWidth == 240)
				digitalFont18.drawString(g, "! Game Over !", textPanelSprite.getX() + (textPanelSprite.getWidth() >> 1), textPanelSprite.getY() + 2 * digitalFont18.getHeight(), 17);
			else
				digitalFont18.drawString(g, "! Game Over !", textPanelSprite.getX() + (textPanelSprite.getWidth() >> 1), textPanelSprite.getY() + digitalFont18.getHeight(), 17);
			// The same coin sprite is drawn twice: once beside the coin count in the panel and
			// once next to the x10 line.
			coinSprite.setPosition(textPanelSprite.getX() + coinSprite.getWidth(), textPanelSprite.getY() + coinSprite.getHeight());
			coinSprite.paint(g);
			coinSprite.nextFrame();
			g.setColor(0xeac117);
			digitalFont18.drawString(g, ": " + coinsCollected, textPanelSprite.getX() + (2 * coinSprite.getWidth()), textPanelSprite.getY() + coinSprite.getHeight(), 0);
			coinSprite.setPosition(centerX - (2 * coinSprite.getWidth()), (screenHeight >> 2) + ((3 * digitalFont18.getHeight()) - (digitalFont18.getHeight() >> 1)));
			coinSprite.paint(g);
			coinSprite.nextFrame();
			// Count-up on the game-over screen. On 400 and 320 wide it adds 5 (or 10 above 500
			// votes) plus 3 every fourth frame; elsewhere it adds 5 or 10 every frame. Example:
			// 300 votes on 640 wide take 60 frames. The count may pass votes, but then the exact
			// totals are shown.
			if(displayedVotes < votes) {
				if(screenWidth == 400 || screenWidth == 320) {
					if(countUpDelay % 4 == 0) {
						if(votes > 500)
							displayedVotes += 10;
						else
							displayedVotes += 5;
						countUpDelay = 0;
						displayedVotes += 3;
					}
					countUpDelay++;
				} else
				if(votes > 500)
					displayedVotes += 10;
				else
					displayedVotes += 5;
				scoreCountDone = false;
			} else
				scoreCountDone = true;
			// Final totals: the run's votes, the stored best, and the total including ten per
			// coin, with the coin bonus on its own line.
			if(scoreCountDone) {
				g.setColor(0xff6600);
				digitalFont18.drawString(g, "Votes : " + votes, centerX, (screenHeight >> 2) + digitalFont18.getHeight(), 17);
				digitalFont18.drawString(g, "Best : " + bestScore, centerX, centerY + (2 * digitalFont18.getHeight()), 17);
				digitalFont18.drawString(g, "votes : " + (votes + (coinsCollected * 10)), centerX + (coinSprite.getWidth() >> 1), (screenHeight >> 2) + ((4 * digitalFont18.getHeight()) - votesLabelOffset), 17);
				g.setColor(0xeac117);
				digitalFont18.drawString(g, "   x10 : " + (coinsCollected * 10), centerX + (coinSprite.getWidth() >> 1), (screenHeight >> 2) + ((3 * digitalFont18.getHeight()) - (digitalFont18.getHeight() >> 1)), 17);
			} else {
				g.setColor(0xff6600);
				digitalFont18.drawString(g, "vote : " + displayedVotes, centerX, (screenHeight >> 2) + digitalFont18.getHeight(), 17);
				digitalFont18.drawString(g, "votes : " + displayedVotes, centerX + (coinSprite.getWidth() >> 1), (screenHeight >> 2) + ((4 * digitalFont18.getHeight()) - votesLabelOffset), 17);
				g.setColor(0xeac117);
				digitalFont18.drawString(g, "   x10 : " + displayedVotes, centerX + (coinSprite.getWidth() >> 1), (screenHeight >> 2) + ((3 * digitalFont18.getHeight()) - (digitalFont18.getHeight() >> 1)), 17);
			}
			break;

		case 9:
			pauseIfRunning();
			// Help screen: a full-screen image with animated samples of a coin, an energy chip and
			// a block, each labelled beside it.
			g.drawImage(helpImage, 0, 0, 0);
			g.setColor(0xffffff);
			aboutSprite.setPosition((glowSmallSprite.getWidth() - helpButton.getWidth()) / 2, screenHeight - aboutSprite.getHeight() - (glowSmallSprite.getWidth() - helpButton.getWidth()) / 2);
			glowSmallSprite.setPosition(0, screenHeight - glowSmallSprite.getHeight());
			aboutSprite.paint(g);
			if(leftButtonPressed) {
				leftButtonPressed = false;
				glowSmallSprite.paint(g);
			}
			homeSecondSprite.setPosition((screenWidth - homeSecondSprite.getWidth()) - (glowSmallSprite.getWidth() - helpButton.getWidth()) / 2, (screenHeight - homeSecondSprite.getHeight()) - (glowSmallSprite.getWidth() - helpButton.getWidth()) / 2);
			glowSmallSprite.setPosition(screenWidth - glowSmallSprite.getWidth(), screenHeight - glowSmallSprite.getHeight());
			homeSecondSprite.paint(g);
			if(rightButtonPressed) {
				rightButtonPressed = false;
				glowSmallSprite.paint(g);
			}
			coinSprite.setPosition(((screenWidth >> 2) + coinWidth), centerY + ((coinHeight + (coinHeight >> 1))));
			coinSprite.paint(g);
			g.drawString("10x", ((screenWidth >> 2) + (coinWidth >> 1)) + labelGapX, coinSprite.getY() + ((coinHeight + (coinHeight >> 1))), 0);
			g.drawString("Multiplier", (screenWidth >> 2) + (coinWidth >> 1), coinSprite.getY() + ((coinHeight + (coinHeight >> 1))) + labelLineGap, 0);
			coinSprite.nextFrame();
			// The chips are reused here as samples, so they are made visible; resetGame hides them
			// again before the next run.
			chipSprites[0].setVisible(true);
			chipSprites[1].setVisible(true);
			chipSprites[2].setVisible(true);
			chipSprites[0].setPosition(coinSprite.getX() + coinWidth + (2 * chipWidths[0]), centerY + coinHeight);
			chipSprites[0].paint(g);
			g.drawString("Energy", chipSprites[0].getX() - labelGapX, coinSprite.getY() + ((coinHeight + (coinHeight >> 1))), 0);
			g.drawString("Booster", chipSprites[0].getX() - labelGapX, coinSprite.getY() + ((coinHeight + (coinHeight >> 1))) + labelLineGap, 0);
			blackboxSprite.setPosition(centerX - (3 * blackboxSprite.getWidth()), screenHeight - blackboxSprite.getHeight());
			blackboxSprite.paint(g);
			// The counter must pass avoidFrameDelay (10) and restarts at 1 after each advance, so
			// the block sample changes frame every 11 frames.
			if(avoidFrameCounter > avoidFrameDelay) {
				avoidFrameCounter = 0;
				blackboxSprite.nextFrame();
			}
			avoidFrameCounter++;
			g.drawString("Avoid Blocks", (blackboxSprite.getX() + blackboxSprite.getWidth()) + labelGapX, blackboxSprite.getY(), 0);
			// The chip sample advances every chipFrameDelay (5) frames, counting the same way as
			// the title runner.
			if(chipFrameCounter >= chipFrameDelay) {
				chipFrameCounter = 0;
				chipSprites[0].nextFrame();
			}
			chipFrameCounter++;
			break;

		case 10:
			pauseIfRunning();
			drawAbout(g);
			break;

		case 12:
			pauseIfRunning();
			drawExitConfirm(g);
			break;

		default:
			break;
		}
		// screenWidth is fixed in the constructor, so only a starting size other than 240, 320,
		// 400 or 640 takes the default branch. There a run is paused and the whole canvas is
		// covered by the portrait notice on every frame.
		switch(screenWidth) {
		default:
			if(state == 6)
				state = 7;
			g.setColor(0xa020f0);
			g.fillRect(0, 0, getWidth(), getHeight());
			textBox.text = "Portrait mode is not supported.\nPlease switch back to Landscape mode.";
			if(textBox.wrappedLines != null)
				textBox.wrappedLines = null;
			textBox.font = digitalFont16;
			textBox.color = 0xffffff;
			textBox.layout();
			textBox.paint(g, 0, screenHeight >> 2);
			break;

		case 240:
		case 320:
		case 400:
		case 640:
			break;
		}

		// Hands this object to the display queue; run() then waits or not and calls repaint(),
		// which closes the frame loop.
		display.callSerially(this);
	}

	/**
	 * Idle backdrop for the menu screens. Pillars and ground move left by drift px per frame: 8 on
	 * 640 wide, 2 on the other supported widths, and 0 otherwise.
	 */
	private void drawScene(Graphics g) {
		int drift = 0;
		switch(screenWidth) {
		case 240:
			drift = 2;
			break;

		case 320:
			drift = 2;
			break;

		case 400:
			drift = 2;
			break;

		case 640:
			drift = 8;
			break;
		}
		backgroundSprite.setPosition(0, 0);
		backgroundSprite.paint(g);

		flagSprite.setPosition(flagX, flagY);
		flagSprite.paint(g);
		flagSprite.nextFrame();
		// Pillars wrap from the left edge back to the right edge, as in the run.
		for(int i = 0; i < pillarSprites.length; i++) {
			if(pillarSprites[i].getX() + pillarWidth <= 0)
				pillarSprites[i].setPosition(screenWidth, groundY + pipeHeight);
			pillarSprites[i].move(-drift, 0);
			pillarSprites[i].paint(g);
		}

		for(int i = 0; i < groundLayers.length; i++) {
			groundLayers[i].paint(g);
			groundLayers[i].move(-drift, 0);
		}

		// Keeps the two layers end to end: whichever one has moved past the left edge has the
		// other placed right behind it.
		if(groundLayers[0].getX() < 0)
			groundLayers[1].setPosition(groundLayers[0].getX() + groundWidths[0], groundLayers[0].getY());
		if(groundLayers[1].getX() < 0)
			groundLayers[0].setPosition(groundLayers[1].getX() + groundWidths[1], groundLayers[1].getY());
		pipeSprite.setPosition(0, groundY);
		pipeSprite.paint(g);
	}

	/**
	 * Flips sound and swaps the button image. Music index 0 is restarted or all sound stopped only
	 * while a run is moving.
	 */
	private void toggleSound() {
		soundOn = !soundOn;
		if(soundOn) {
			if(running)
				SoundManager.play(0);
		} else if(running)
			SoundManager.stopAll();
		if(soundOn)
			soundButton.setImage(soundOnImage, soundWidth, soundHeight);
		else
			soundButton.setImage(soundOffImage, soundWidth, soundHeight);
	}

	/**
	 * Restores per-width tuning and every run counter, builds two new ground layers with their
	 * starting blocks and places the sprites. It is called from the constructor and on play,
	 * replay and home.
	 */
	private void resetGame() {
		loadBestScore();
		// Widths not listed below keep this font, for the frames drawn under the portrait notice.
		scoreFont = digitalFont18;
		switch(screenWidth) {
		case 640:
			runnerStep = 5;
			jumpPower = 20F;
			gravity = 1.7F;
			barX = 500;
			barY = 5;
			scoreFont = digitalFont18;
			jumpImpulse = 20;
			votesLabelOffset = 0;
			// coinIconX uses soundWidth and coinWidth, which loadAssets has already set.
			coinIconX = soundWidth;
			coinIconY = 0;
			scrollSpeed = 9;
			runnerFrameCounter = 0;
			spareCounter = 0;
			scrollStep = 3;
			labelLineGap = 20;
			labelGapX = 10;
			margin = 0;
			pauseMargin = 0;
			titleFrameCounter = 0;
			titleFrameDelay = 1;
			landingOffset = 20;
			break;

		case 400:
			scrollStep = 2;
			runnerStep = 4;
			jumpPower = 20F;
			jumpImpulse = 20;
			gravity = 2.0F;
			barX = 300;
			barY = 200;
			votesLabelOffset = 10;
			scoreFont = digitalFont18;
			coinIconX = (screenWidth >> 1) - coinWidth;
			coinIconY = barY;
			scrollSpeed = 9;
			runnerFrameCounter = 0;
			spareCounter = 0;
			labelLineGap = 15;
			labelGapX = 10;
			margin = 5;
			pauseMargin = 5;
			titleFrameCounter = 0;
			titleFrameDelay = 2;
			// Flag position per width. The 640 case sets none, so flagX and flagY keep their
			// earlier values there, 0 unless set before.
			flagX = 227;
			flagY = 33;
			landingOffset = 20;
			break;

		case 320:
			scrollStep = 3;
			runnerStep = 4;
			jumpPower = 18F;
			jumpImpulse = 15;
			gravity = 2.0F;
			barX = 170;
			barY = 210;
			votesLabelOffset = 10;
			scoreFont = digitalFont14;
			landingOffset = 20;
			if(!touchEnabled) {
				barX = 150;
				barY = 200;
				coinIconX = (screenWidth >> 2) - coinWidth;
			} else {
				barX = 170;
				barY = 210;
				coinIconX = screenWidth >> 2;
			}
			coinIconY = barY;
			scrollSpeed = 7;
			runnerFrameCounter = 0;
			spareCounter = 0;
			labelLineGap = 15;
			labelGapX = 14;
			margin = 10;
			pauseMargin = 10;
			titleFrameCounter = 0;
			titleFrameDelay = 2;
			flagX = 180;
			flagY = 37;
			break;

		case 240:
			scrollStep = 3;
			runnerStep = 1;
			jumpPower = 18F;
			jumpImpulse = 15;
			gravity = 2.1F;
			barX = 90;
			barY = 280;
			votesLabelOffset = 10;
			scoreFont = digitalFont14;
			coinIconX = barX - coinWidth;
			coinIconY = barY - 2 * coinHeight;
			scrollSpeed = 8;
			runnerFrameCounter = 0;
			spareCounter = 0;
			labelLineGap = 15;
			labelGapX = 16;
			margin = 10;
			pauseMargin = 10;
			titleFrameCounter = 0;
			titleFrameDelay = 2;
			flagX = 180;
			flagY = 37;
			landingOffset = 20;
			// The 240 case assigns the flag twice; these last values (137, 50) are the ones used.
			flagX = 137;
			flagY = 50;
			break;
		}
		runnerSprite.setFrame(0);
		// groundY is fixed at centerY + 20 on every width; with landingOffset 20 the jump landing
		// line is the same line.
		groundY = centerY + 20;
		displayedVotes = 0;
		countUpDelay = 0;
		scoreCountDone = false;
		scrollStarted = false;
		backgroundScroll = 0;
		runnerY = 0.0F;
		// The velocity is preset for the first jump, and runnerY then starts on the ground line.
		jumpVelocity = -jumpPower;
		crashed = false;
		runnerY = groundY;
		energy = 1000F;
		votes = 0;
		coinsCollected = 0;
		leftButtonPressed = false;
		rightButtonPressed = false;
		pillarSpacing = screenWidth / 3;
		starsSprite.setVisible(false);
		scrollOffset = 0;
		// The runner starts at x=0 so the walk-in in the run frame can bring it to x=runnerWidth.
		runnerSprite.setPosition(0, (int)runnerY - runnerHeight);
		// Both layers are rebuilt empty. Layer 0 starts just off the right edge with its two rows
		// ending on groundY, and layer 1 follows it directly; for example, 32 px tiles make each
		// layer 640 px wide.
		groundLayers[0] = new TiledLayer(20, 2, blockTileImage, tileWidth, tileHeight);
		groundLayers[1] = new TiledLayer(20, 2, blockTileImage, tileWidth, tileHeight);
		groundLayers[0].setPosition(screenWidth, groundY - (2 * tileHeight));
		groundLayers[1].setPosition(groundLayers[0].getX() + groundWidths[0], groundLayers[0].getY());
		for(int i = 0; i < pillarSprites.length; i++)
			pillarSprites[i].setPosition(i * pillarSpacing, groundY + pipeHeight);

		coinSprite.setPosition(screenWidth + coinWidth, coinBaseY - (random.nextInt(soundHeight) - coinHeight));
		coinSprite.setVisible(true);
		fallSprite.setVisible(false);
		// The crash fall begins with an upward step of jumpImpulse px, 20 on the larger widths and
		// 15 on 240 and 320.
		fallStep = -jumpImpulse;
		// Chips start off screen and hidden; they appear only when energy falls into one of the
		// spawn bands.
		for(int i = 0; i < chipSprites.length; i++) {
			chipSprites[i].setPosition(screenWidth + chipWidths[i], chipBaseY - random.nextInt(soundHeight));
			chipSprites[i].setVisible(false);
		}

		// Starting obstacles. Non-zero cells are random tiles 1 to 6 and are what the runner
		// collides with. Empty cells never collide.
		for(int column = 0; column < groundLayers[0].getColumns(); column++) {
			for(int row = 0; row < groundLayers[0].getRows(); row++) {
				// Starting blocks: layer 0 has blocks on the ground row at columns 0 and 10; layer
				// 1 has a raised block at column 0 and a ground block at column 10.
				if(column == 0 && row == 1 || column == 10 && row == 1)
					groundLayers[0].setCell(column, row, random.nextInt(6) + 1);
			}
		}

		for(int column = 0; column < groundLayers[1].getColumns(); column++) {
			for(int row = 0; row < groundLayers[1].getRows(); row++) {
				if(column == 0 && row == 0 || column == 10 && row == 1)
					groundLayers[1].setCell(column, row, random.nextInt(6) + 1);
			}
		}

		// Coins and chips spawn with their top at least two tiles above the ground, at the block
		// rows or higher.
		coinBaseY = (groundY - coinHeight) - (2 * tileHeight);
		chipBaseY = (groundY - chipSizes[0]) - (2 * tileHeight);
		rollSprite.setVisible(false);
		chipFrameCounter = 0;
		chipFrameDelay = 5;
		aboutScrollCounter = 0;

		flagSprite.setPosition(0, 0);
		// Touch puts the sound and pause glows in the top corners; keys put them in the bottom
		// corners, where the soft keys are, with margin and pauseMargin from the edges.
		if(touchEnabled) {
			soundX = 0;
			soundY = 0;
			pauseX = screenWidth - glowSmallWidth;
			pauseY = 0;
		} else {
			soundX = margin;
			soundY = (screenHeight - soundButton.getHeight()) - ((glowSmallSprite.getHeight() - soundButton.getHeight()) / 2 + margin);
			pauseX = (screenWidth - pauseButton.getWidth()) - ((glowSmallSprite.getWidth() - pauseButton.getWidth()) / 2 + pauseMargin);
			pauseY = (screenHeight - pauseButton.getHeight()) - ((glowSmallSprite.getHeight() - pauseButton.getHeight()) / 2 + pauseMargin);
		}
		avoidFrameCounter = 0;
		avoidFrameDelay = 10;
	}

	/**
	 * Paints the credits with several colours and scrolls them up by 3 px a frame, wrapping back
	 * to just above the bottom once they have fully left the top.
	 */
	private void drawAbout(Graphics g) {
		int step = 3;
		backgroundSprite.setPosition(0, 0);
		backgroundSprite.paint(g);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xfdd017);
		String aboutText = "";
		// The 400 and 640 layouts start with blank lines, which pushes the heading down the taller
		// screen.
		switch(screenWidth) {
		default:
			aboutText = "About\n" + midlet.getAppProperty("MIDlet-Name") + " v" + midlet.getAppProperty("MIDlet-Version") + "\n\nMar 2014." + "\n(C) Example Studio" + "\n Developed By\n Example Studio" + "\n All Rights Reserved." + "\n support@studio.example" + "\n www.studio.example" + "\n Developer(s)" + "\nJohn Doe" + "\n Graphic Designer(s)" + "\nJane Roe";
			break;

		case 400:
		case 640:
			aboutText = "\n\n\n\n\n\n\nABOUT\n\n\n\n\n\n" + midlet.getAppProperty("MIDlet-Name") + " v" + midlet.getAppProperty("MIDlet-Version") + "\n\nMar 2014." + "\n(C) Example Studio" + "\n Developed By\n Example Studio" + "\n All Rights Reserved." + "\n support@studio.example" + "\n www.studio.example" + "\n Developer(s)" + "\nJohn Doe" + "\n Graphic Designer(s)" + "\nJane Roe";
			break;
		}
		textBox.padding = 20;
		textBox.wrappedLines = null;
		textBox.font = digitalFont18;
		textBox.vAlign = 1;
		textBox.hAlign = 1;
		textBox.text = aboutText;
		textBox.setWidth(screenWidth);
		textBox.color = 0xff0000;
		textBox.layout();
		// Each call paints one range of line indices (0 to 1, 1 to 4, 4 to 5 and so on) after a
		// layout() with the new font or colour, so headings and names alternate colours.
		textBox.paintLines(g, 0, aboutScrollY, 0, 1);
		textBox.font = digitalFont14;
		textBox.color = 65280;
		textBox.layout();
		textBox.paintLines(g, 0, aboutScrollY, 1, 4);
		textBox.color = 0xff0000;
		textBox.layout();
		textBox.paintLines(g, 0, aboutScrollY, 4, 5);
		textBox.color = 65280;
		textBox.layout();
		textBox.paintLines(g, 0, aboutScrollY, 5, 9);
		textBox.color = 0xff0000;
		textBox.layout();
		textBox.paintLines(g, 0, aboutScrollY, 9, 10);
		textBox.color = 65280;
		textBox.layout();
		textBox.paintLines(g, 0, aboutScrollY, 10, 11);
		textBox.color = 0xff0000;
		textBox.layout();
		textBox.paintLines(g, 0, aboutScrollY, 11, 12);
		textBox.color = 65280;
		textBox.layout();
		textBox.paintLines(g, 0, aboutScrollY, 12, 15);
		// The counter is 1 after the first frame and then resets to 0 and goes back to 1 each
		// frame, so from the second frame on the text moves 3 px every frame.
		if(aboutScrollCounter > 0) {
			aboutScrollCounter = 0;
			aboutScrollY -= step;
		}
		aboutScrollCounter++;
		if(aboutScrollY + textBox.getHeight() <= 0)
			aboutScrollY = screenHeight - 80;
		// Only the home button is shown; the glow under it lights for one frame after a press.
		homeSecondSprite.setPosition((screenWidth - homeSecondSprite.getWidth()) - (glowSmallSprite.getWidth() - helpButton.getWidth()) / 2, (screenHeight - homeSecondSprite.getHeight()) - (glowSmallSprite.getWidth() - helpButton.getWidth()) / 2);
		homeSecondSprite.paint(g);
		glowSmallSprite.setPosition(screenWidth - glowSmallSprite.getWidth(), screenHeight - glowSmallSprite.getHeight());
		if(rightButtonPressed) {
			rightButtonPressed = false;
			glowSmallSprite.paint(g);
		}
	}

	/**
	 * Confirm screen: yes bottom-left exits the app on release, the exit button bottom-right goes
	 * back to the title.
	 */
	private void drawExitConfirm(Graphics g) {
		backgroundSprite.setPosition(0, 0);
		backgroundSprite.paint(g);
		textPanelSprite.setPosition(centerX - (textPanelSprite.getWidth() >> 1), centerY - (textPanelSprite.getHeight() >> 1));
		textPanelSprite.paint(g);
		g.setColor(65280);
		digitalFont18.drawString(g, "Are you sure?", centerX, centerY, 17);
		digitalFont18.drawString(g, "You want to Exit?", centerX, centerY + digitalFont18.getHeight(), 17);
		yesSprite.setPosition(5, screenHeight - soundHeight);
		yesSprite.paint(g);
		glowSmallSprite.setPosition(0, screenHeight - glowSmallHeight);
		if(leftButtonPressed) {
			leftButtonPressed = false;
			glowSmallSprite.paint(g);
		}
		exitButton.setPosition(screenWidth - soundWidth - 5, screenHeight - soundHeight - 5);
		exitButton.paint(g);
		glowSmallSprite.setPosition(screenWidth - glowSmallWidth, screenHeight - glowSmallHeight);
		if(rightButtonPressed) {
			rightButtonPressed = false;
			glowSmallSprite.paint(g);
		}
	}

	/**
	 * Refreshes the displayed best score from the store; an empty store shows "0".
	 */
	private void loadBestScore() {
		if(store.entries().size() > 0)
			bestScore = store.get("First");
		else
			bestScore = "0";
	}

	/**
	 * requestedY replaces the offset unless it is 0, in which case deltaY is added. The result is
	 * kept between -(textHeight - screenHeight) and 0, and text shorter than the screen is pinned
	 * at 0. Example: 500 px of text on a 240 px screen allows -260 to 0, so -300 becomes -260.
	 */
	private void scrollText(int requestedY, int deltaY) {
		if(requestedY != 0)
			aboutScrollY = requestedY;
		else
		if(deltaY != 0)
			aboutScrollY += deltaY;
		if(textBox.getHeight() < screenHeight) {
			aboutScrollY = 0;
			return;
		}
		if(aboutScrollY >= 0) {
			aboutScrollY = 0;
			return;
		}
		if(aboutScrollY + textBox.getHeight() < screenHeight) {
			int maxScroll = textBox.getHeight() - screenHeight;
			aboutScrollY = -maxScroll;
		}
	}

	/**
	 * On the help screen a drag sets the scroll offset to the finger's y. A drag during a run or
	 * on the title and pause screens does nothing.
	 */
	protected final void pointerDragged(int x, int y) {
		switch(state) {
		case 3:
		case 7:
			return;

		case 9:
			scrollText(y, 0);
			return;

		case 6:
			return;

		case 21:
			((InputController) null).touch(x, y);
			return;
		}
	}

	/**
	 * Presses only record the touch and light the button flag (with the click sound); the action
	 * happens in pointerReleased if the finger is still on the same control.
	 */
	protected final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		switch(state) {
		case 3:
			if(playButton != null && containsPoint(playButton, x, y)) {
				resetGame();
				playButtonPressed = true;
				SoundManager.play(6);
				return;
			}
			if(helpButton != null && containsPoint(helpButton, x, y)) {
				leftButtonPressed = true;
				SoundManager.play(6);
				return;
			}
			if(exitButton != null && containsPoint(exitButton, x, y)) {
				rightButtonPressed = true;
				SoundManager.play(6);
			}
			return;

		// Checked in this order: sound button, pause button, first tap to start the run, duck pad,
		// then a jump anywhere else. A tap that starts the run does not also jump.
		case 6:
			if(containsPoint(soundButton, x, y)) {
				leftButtonPressed = true;
				if(soundOn)
					SoundManager.play(6);
			} else
			if(containsPoint(pauseButton, x, y)) {
				rightButtonPressed = true;
				if(soundOn)
					SoundManager.play(6);
			} else
			if(!running) {
				running = true;
				if(soundOn)
					SoundManager.play(0);
			} else
			if(pointerX >= 0 && pointerX <= glassSprite.getX() + glassWidth && pointerY >= glassSprite.getY() && pointerY <= glassSprite.getY() + glassHeight) {
				if(!crashed)
					ducking = true;
			} else
			if(!jumping && !crashed && !containsPoint(soundButton, x, y) && !containsPoint(pauseButton, x, y)) {
				jumpVelocity = -jumpPower;
				jumping = true;
				return;
			}
			return;

		case 7:
			if(containsPoint(replaySprite, x, y)) {
				leftButtonPressed = true;
				SoundManager.play(6);
				return;
			}
			if(containsPoint(homeSprite, x, y)) {
				rightButtonPressed = true;
				SoundManager.play(6);
			}
			return;

		case 8:
			if(containsPoint(replaySprite, x, y)) {
				leftButtonPressed = true;
				SoundManager.play(6);
				return;
			}
			if(containsPoint(homeSprite, x, y)) {
				rightButtonPressed = true;
				SoundManager.play(6);
			}
			return;

		case 9:
			if(containsPoint(aboutSprite, x, y)) {
				leftButtonPressed = true;
				SoundManager.play(6);
			}
			if(containsPoint(homeSecondSprite, x, y)) {
				rightButtonPressed = true;
				SoundManager.play(6);
			}
			return;

		case 10:
			if(containsPoint(homeSecondSprite, x, y)) {
				rightButtonPressed = true;
				SoundManager.play(6);
			}
			return;

		case 12:
			if(containsPoint(yesSprite, x, y)) {
				leftButtonPressed = true;
				SoundManager.play(6);
			}
			if(containsPoint(exitButton, x, y)) {
				rightButtonPressed = true;
				SoundManager.play(6);
			}
			return;

		case 21:
			((InputController) null).touch(x, y);
			return;
		}
	}

	/**
	 * Performs the button actions; each needs the release point to lie inside the button, so
	 * sliding off a control cancels it.
	 */
	protected final void pointerReleased(int x, int y) {
		switch(state) {
		case 3:
			if(playButton != null && containsPoint(playButton, x, y)) {
				playButtonPressed = false;
				state = 6;
				return;
			}
			if(helpButton != null && containsPoint(helpButton, x, y)) {
				aboutScrollY = screenHeight - 80;
				state = 9;
				return;
			}
			if(exitButton != null && containsPoint(exitButton, x, y))
				state = 12;
			return;

		// Any release during a run ends ducking, whether or not the finger was on the duck pad.
		case 6:
			if(containsPoint(soundButton, x, y))
				toggleSound();
			else
			if(containsPoint(pauseButton, x, y))
				state = 7;
			ducking = false;
			return;

		case 7:
			if(containsPoint(replaySprite, x, y))
				state = 6;
			if(containsPoint(homeSprite, x, y)) {
				resetGame();
				state = 3;
				showAd();
			}
			return;

		case 8:
			if(containsPoint(replaySprite, x, y)) {
				// retryCount counts 1, 2, 3 on the first three replays; the fourth finds 3, shows
				// an ad and starts again from 0.
				if(retryCount == 3) {
					showAd();
					retryCount = 0;
				} else {
					retryCount++;
				}
				resetGame();
				state = 6;
				return;
			}
			if(containsPoint(homeSprite, x, y)) {
				showAd();
				resetGame();
				state = 3;
			}
			return;

		case 9:
			if(containsPoint(aboutSprite, x, y))
				state = 10;
			if(containsPoint(homeSecondSprite, x, y)) {
				resetGame();
				state = 3;
			}
			break;

		case 10:
			if(containsPoint(homeSecondSprite, x, y)) {
				resetGame();
				state = 3;
			}
			break;

		case 12:
			if(containsPoint(yesSprite, x, y))
				midlet.destroyApp(true);
			if(containsPoint(exitButton, x, y))
				state = 3;
			break;

		case 21:
			((InputController) null).release(x, y);
			break;
		}
	}

	/**
	 * -7 does what the right-hand on-screen button does in each state, and -6 the left-hand one.
	 * The letter codes give the same actions on keyboard handsets.
	 */
	protected final void keyPressed(int keyCode) {
		switch(keyCode) {
		case -7:
			switch(state) {
			default:
				break;

			case 3:
				rightButtonPressed = true;
				SoundManager.play(6);
				state = 12;
				break;

			case 6:
				rightButtonPressed = true;
				SoundManager.play(6);
				state = 7;
				break;

			case 7:
				rightButtonPressed = true;
				SoundManager.play(6);
				state = 3;
				break;

			case 8:
				rightButtonPressed = true;
				SoundManager.play(6);
				showAd();
				state = 3;
				break;

			case 9:
			case 10:
				rightButtonPressed = true;
				SoundManager.play(6);
				state = 3;
				break;

			case 12:
				rightButtonPressed = true;
				SoundManager.play(6);
				state = 3;
				break;
			}
			break;

		case -6:
			switch(state) {
			default:
				break;

			case 9:
				leftButtonPressed = true;
				SoundManager.play(6);
				// The scroll is set to centerX and then clamped by scrollText before the about
				// screen opens.
				aboutScrollY = centerX;
				scrollText(0, 0);
				state = 10;
				break;

			case 6:
				leftButtonPressed = true;
				SoundManager.play(6);
				toggleSound();
				break;

			case 7:
				leftButtonPressed = true;
				SoundManager.play(6);
				state = 6;
				break;

			case 3:
				leftButtonPressed = true;
				SoundManager.play(6);
				state = 9;
				break;

			case 8:
				showAd();
				leftButtonPressed = true;
				SoundManager.play(6);
				resetGame();
				state = 6;
				break;

			case 12:
				leftButtonPressed = true;
				midlet.destroyApp(true);
				break;
			}
			break;

		// Down keys: duck during a run (until keyReleased), scroll help or about text by -5 px.
		case -2:
		case KEY_NUM8:
		case 66:
		case 98:
			switch(state) {
			default:
				break;

			case 6:
				ducking = true;
				return;

			case 10:
			case 9:
				scrollText(0, -5);
				break;

			case 21:
				((InputController) null).moveDown();
				return;
			}
			break;

		// Up keys: jump during a run unless already in the air, scroll help or about text by +5
		// px.
		case -1:
		case KEY_NUM2:
		case 84:
		case 116:
			switch(state) {
			default:
				break;

			case 6:
				if(!jumping) {
					jumpVelocity = -jumpPower;
					jumping = true;
				}
				break;

			case 21:
				((InputController) null).moveUp();
				return;

			case 10:
			case 9:
				scrollText(0, 5);
				break;
			}
			break;

		// Fire keys: start a waiting run, or start a new game from the title.
		case -5:
		case KEY_NUM5:
		case 71:
		case 103:
			switch(state) {
			default:
				break;

			case 7:
			case 21:
				break;

			case 6:
				if(!running) {
					running = true;
					if(soundOn)
						SoundManager.play(0);
				}
				break;

			case 3:
				SoundManager.play(6);
				resetGame();
				state = 6;
				break;
			}
			break;

		// Left and right keys are accepted but do nothing.
		case -3:
		case KEY_NUM4:
		case 70:
		case 102:
		case 5:
		case KEY_NUM6:
		case 72:
		case 104:
			break;
		}
	}

	/**
	 * Only releasing a down key ends ducking; every other listed key does nothing on release.
	 */
	protected final void keyReleased(int keyCode) {
		switch(keyCode) {
		case -7:
		case -6:
		case -5:
		case KEY_NUM5:
		case 71:
		case 103:
		case -3:
		case KEY_NUM4:
		case 70:
		case 102:
		case -1:
		case KEY_NUM2:
		case 84:
		case 116:
		case 5:
		case KEY_NUM6:
		case 72:
		case 104:
			break;

		case -2:
		case KEY_NUM8:
		case 66:
		case 98:
			ducking = false;
			return;
		}
	}

	/**
	 * Loads every image and builds the sprites and sizes used elsewhere. Most art is scaled by
	 * percent, the average of width and height relative to a 640x360 screen. Example: 400x240
	 * gives (62 + 66) >> 1 = 64, and 640x360 gives 100.
	 */
	private void loadAssets() {
		int widthPercentage = (int)((screenWidth / 640F) * 100F);
		int heightPercentage = (int)((screenHeight / 360F) * 100F);
		int percent = (widthPercentage + heightPercentage) >> 1;
		pauseImage = loadImage(imagePath + "/pause.png");
		soundOnImage = loadImage(imagePath + "/sound.png");
		soundOffImage = loadImage(imagePath + "/noSound.png");
		soundButton = new Sprite(soundOnImage);
		pauseButton = new Sprite(pauseImage);
		soundWidth = soundButton.getWidth();
		soundHeight = soundButton.getHeight();
		playButton = new Sprite(loadImage(imagePath + "/play.png"));
		playWidth = playButton.getWidth();
		playHeight = playButton.getHeight();
		helpButton = new Sprite(loadImage(imagePath + "/help.png"));
		exitButton = new Sprite(loadImage(imagePath + "/exit.png"));
		aboutSprite = new Sprite(loadImage(imagePath + "/about.png"));
		replaySprite = new Sprite(loadImage(imagePath + "/replay.png"));
		homeSprite = new Sprite(loadImage(imagePath + "/home.png"));
		homeSecondSprite = new Sprite(loadImage(imagePath + "/home.png"));
		yesSprite = new Sprite(loadImage(imagePath + "/yes.png"));
		// Both sheets are later cut into six equal frames, so the frame width is the sheet width /
		// 6.
		Image manSheet = ResourceStore.loadScaled("man.png", percent, percent, 6, 1);
		Image rollSheet = ResourceStore.loadScaled("roll.png", percent, percent, 6, 1);
		backgroundImage = loadImage("background1.jpg");
		backgroundImage = ResourceStore.resize(backgroundImage, screenWidth, screenHeight);
		backgroundSprite = new Sprite(backgroundImage);
		backgroundWidth = backgroundSprite.getWidth();
		// The run and the title share one sheet but use separate sprites, so their frames and
		// positions do not affect each other.
		runnerSprite = new Sprite(manSheet, manSheet.getWidth() / 6, manSheet.getHeight());
		titleRunnerSprite = new Sprite(manSheet, manSheet.getWidth() / 6, manSheet.getHeight());
		rollSprite = new Sprite(rollSheet, rollSheet.getWidth() / 6, rollSheet.getHeight());
		rollTouchSprite = new Sprite(rollSheet, rollSheet.getWidth() / 6, rollSheet.getHeight());
		runnerWidth = runnerSprite.getWidth();
		runnerHeight = runnerSprite.getHeight();
		rollWidth = rollSprite.getWidth();
		rollHeight = rollSprite.getHeight();
		Image blackboxImage, tileImage;
		// 240 and 320 wide use the smaller block art. The sheet is cut into 7 tiles per row; the
		// ground cells use indexes 1 to 6.
		if(screenWidth == 320) {
			blackboxImage = loadImage("/320/blackbox1.png");
			tileImage = loadImage("/320/blackbox1.png");
		} else if(screenWidth == 240) {
			blackboxImage = loadImage("/320/blackbox1.png");
			tileImage = loadImage("/320/blackbox1.png");
		} else {
			blackboxImage = loadImage("blackbox1.png");
			tileImage = loadImage("blackbox1.png");
		}
		blockTileImage = blackboxImage;
		groundLayers = new TiledLayer[2];
		// These first layers only provide the cell and layer sizes measured below; resetGame
		// replaces them before any run.
		for(int i = 0; i < groundLayers.length; i++)
			groundLayers[i] = new TiledLayer(20, 2, blockTileImage, blockTileImage.getWidth() / 7, blockTileImage.getHeight());

		tileWidth = groundLayers[0].getCellWidth();
		tileHeight = groundLayers[0].getCellHeight();
		groundWidths[0] = groundLayers[0].getWidth();
		groundHeights[0] = groundLayers[0].getHeight();
		groundWidths[1] = groundLayers[1].getWidth();
		groundHeights[1] = groundLayers[1].getHeight();
		Image coinImage = ResourceStore.loadScaled("coins.png", percent, percent, 1, 1);
		coinSprite = new Sprite(coinImage, coinImage.getWidth(), coinImage.getHeight());
		coinWidth = coinSprite.getWidth();
		coinHeight = coinSprite.getHeight();
		coinIconSprite = new Sprite(coinImage, coinImage.getWidth(), coinImage.getHeight());
		if(screenWidth == 320 && touchEnabled)
			glassImage = loadImage("glass320x240.png");
		else
			glassImage = ResourceStore.loadScaled("glass.png", percent, percent, 1, 1);
		Image glowImg = ResourceStore.loadScaled("glow.png", percent, percent, 1, 1);
		glassSprite = new Sprite(glassImage);
		glowSprite = new Sprite(glowImg);
		glowWidth = glowSprite.getWidth();
		glowHeight = glowSprite.getHeight();
		glassWidth = glassSprite.getWidth();
		glassHeight = glassSprite.getHeight();
		// The chip sheet holds 35 frames; the spawn code picks a random one each time a chip
		// appears.
		Image chipImage = ResourceStore.loadScaled("chips.png", percent, percent, 35, 1);
		chipSprites = new Sprite[3];
		chipSprites[0] = new Sprite(chipImage, chipImage.getWidth() / 35, chipImage.getHeight());
		chipWidths[0] = chipSprites[0].getWidth();
		chipSizes[0] = chipSprites[0].getWidth();
		chipSprites[1] = new Sprite(chipImage, chipImage.getWidth() / 35, chipImage.getHeight());
		chipWidths[1] = chipSprites[1].getWidth();
		chipSizes[1] = chipSprites[1].getWidth();
		chipSprites[2] = new Sprite(chipImage, chipImage.getWidth() / 35, chipImage.getHeight());
		chipWidths[2] = chipSprites[2].getWidth();
		chipSizes[2] = chipSprites[2].getWidth();
		Image energyImage = loadImage("energy.png");
		energySprite = new Sprite(energyImage, energyImage.getWidth(), energyImage.getHeight());
		Image fallManImage = ResourceStore.loadScaled("fallman.png", percent, percent, 5, 1);
		fallSprite = new Sprite(fallManImage, fallManImage.getWidth() / 5, fallManImage.getHeight());
		Image glowSmallImg = loadImage("glowS.png");
		glowSmallSprite = new Sprite(glowSmallImg, glowSmallImg.getWidth(), glowSmallImg.getHeight());
		glowSmallWidth = glowSmallSprite.getWidth();
		glowSmallHeight = glowSmallSprite.getHeight();
		pipeImage = ResourceStore.loadScaled("pipe.png", percent, percent, 1, 1);
		pipeSprite = new Sprite(pipeImage);
		pipeHeight = pipeSprite.getHeight();
		pillarImage = ResourceStore.loadScaled("pillar.png", percent, percent, 1, 1);
		pillarSprites = new Sprite[3];
		for(int i = 0; i < pillarSprites.length; i++)
			pillarSprites[i] = new Sprite(pillarImage);

		pillarWidth = pillarSprites[0].getWidth();
		Image starsImage = ResourceStore.loadScaled("stars.png", percent, percent, 6, 1);
		starsSprite = new Sprite(starsImage, starsImage.getWidth() / 6, starsImage.getHeight());
		// The small panel is used on 240 and 320 wide and is rotated 90 degrees on 320 wide.
		if(screenWidth == 240 || screenWidth == 320)
			textPanelSprite = new Sprite(loadImage("textPanel240.png"));
		else
			textPanelSprite = new Sprite(ResourceStore.loadScaled("textPanel.png", percent, percent, 1, 1));
		if(screenWidth == 240)
			helpImage = loadImage("help240x320.jpg");
		else
		if(screenWidth == 320 && !touchEnabled)
			helpImage = loadImage("help320x240.jpg");
		else
			helpImage = loadImage("help.jpg");
		helpImage = ResourceStore.resize(helpImage, screenWidth, screenHeight);
		blackboxSprite = new Sprite(tileImage, tileImage.getWidth() / 7, tileImage.getHeight());
		if(screenWidth == 320)
			textPanelSprite.setTransform(Sprite.TRANS_ROT90);
		titleSprite = new Sprite(ResourceStore.loadScaled("title.png", percent, percent, 1, 1));
		Image flagImage = loadImage("flag.png");
		flagSprite = new Sprite(flagImage, flagImage.getWidth() / 12, flagImage.getHeight());
	}

	/**
	 * Tries the path as given, then with ".png", then with ".jpg" appended. If all three fail it
	 * prints a message and returns null.
	 */
	private static Image loadImage(String p) {
		if(!p.startsWith("/"))
			p = "/" + p;
		Image image = null;
		try {
			image = Image.createImage(p);
		} catch(Exception _ex) {
			try {
				image = Image.createImage(p + ".png");
			} catch(IOException _ex2) {
				try {
					image = Image.createImage(p + ".jpg");
				} catch(IOException _ex3) {
					System.out.println("ERROR: loading logoImage " + p);
				}
			}
		}
		return image;
	}

	/**
	 * Edges are inclusive, so a sprite at x=10 that is 20 px wide accepts x from 10 to 30. Uses
	 * the sprite's current position, so it must follow the paint that placed the sprite.
	 */
	private static boolean containsPoint(Sprite s, int px, int py) {
		int width = s.getWidth();
		int height = s.getHeight();
		int sx = s.getX();
		int sy = s.getY();

		if(px >= sx && px <= sx + width)
			return py >= sy && py <= sy + height;
		else
			return false;
	}

	@Override
	public final void run() {
		// only a run paces its own frames in paint(); every other screen waits one 50 ms frame
		if(state != 6)
			try {
				Thread.sleep(50L);
			} catch(InterruptedException _ex) {
			}
		repaint();
	}

	/**
	 * Fills a freshly made layer with blocks in one of four patterns. For layer 0, patterns 0 and
	 * 2 match and so do 1 and 3, so each of its two layouts has even odds. For layer 1, patterns 1
	 * and 2 match, giving that layout half the odds and the other two a quarter each.
	 */
	private void randomizeGround(int i) {
		switch(i) {
		case 0:
			switch(random.nextInt(4)) {
			case 0:
				for(int column = 0; column < groundLayers[0].getColumns(); column++) {
					for(int row = 0; row < groundLayers[0].getRows(); row++)
						if(column == 0 && row == 1 || column == 10 && row == 1)
							groundLayers[0].setCell(column, row, random.nextInt(6) + 1);

				}
				break;

			case 1:
				for(int column = 0; column < groundLayers[0].getColumns(); column++) {
					for(int row = 0; row < groundLayers[0].getRows(); row++)
						if(column == 0 && row == 1 || column == 10 && row == 0 || column == 11 && row == 0)
							groundLayers[0].setCell(column, row, random.nextInt(6) + 1);

				}
				break;

			case 2:
				for(int column = 0; column < groundLayers[0].getColumns(); column++) {
					for(int row = 0; row < groundLayers[0].getRows(); row++)
						if(column == 0 && row == 1 || column == 10 && row == 1)
							groundLayers[0].setCell(column, row, random.nextInt(6) + 1);

				}
				break;

			case 3:
				for(int column = 0; column < groundLayers[0].getColumns(); column++) {
					for(int row = 0; row < groundLayers[0].getRows(); row++)
						if(column == 0 && row == 1 || column == 10 && row == 0 || column == 11 && row == 0)
							groundLayers[0].setCell(column, row, random.nextInt(6) + 1);

				}
				break;
			}
			break;

		case 1:
			switch(random.nextInt(4)) {
			case 0:
				for(int column = 0; column < groundLayers[1].getColumns(); column++) {
					for(int row = 0; row < groundLayers[1].getRows(); row++)
						if(column == 0 && row == 0 || column == 10 && row == 1)
							groundLayers[1].setCell(column, row, random.nextInt(6) + 1);

				}
				break;

			case 1:
				for(int column = 0; column < groundLayers[1].getColumns(); column++) {
					for(int row = 0; row < groundLayers[1].getRows(); row++)
						if(column == 0 && row == 1 || column == 10 && row == 0)
							groundLayers[1].setCell(column, row, random.nextInt(6) + 1);

				}
				break;

			case 2:
				for(int column = 0; column < groundLayers[1].getColumns(); column++) {
					for(int row = 0; row < groundLayers[1].getRows(); row++)
						if(column == 0 && row == 1 || column == 10 && row == 0)
							groundLayers[1].setCell(column, row, random.nextInt(6) + 1);

				}
				break;

			case 3:
				for(int column = 0; column < groundLayers[1].getColumns(); column++) {
					for(int row = 0; row < groundLayers[1].getRows(); row++)
						if(column == 0 && row == 1 || column == 1 && row == 1 || column == 10 && row == 1 || column == 11 && row == 1)
							groundLayers[1].setCell(column, row, random.nextInt(6) + 1);

				}
				break;
			}
			break;
		}
	}

	/**
	 * When the canvas is hidden during a run, sound stops and the game moves to the pause screen,
	 * so it waits for the player on return.
	 */
	@Override
	protected final void hideNotify() {
		if(state == 6) {
			if(soundOn)
				SoundManager.stopAll();
			state = 7;
			running = false;
		}
	}

	/**
	 * Back follows the on-screen buttons: it exits from the confirm screen, toggles between run
	 * and pause, goes home from help, about and game over, and opens the exit confirm from the
	 * title.
	 */
	@Override
	public final void commandAction(Command c, Displayable d) {
		if(c == backCommand) {
			if(state == 12) {
				midlet.destroyApp(true);
				return;
			}
			if(state == 6) {
				state = 7;
				return;
			}
			if(state == 7) {
				state = 6;
				return;
			}
			if(state == 10) {
				resetGame();
				state = 3;
				return;
			}
			if(state == 9) {
				resetGame();
				state = 3;
				return;
			}
			if(state == 3) {
				state = 12;
				return;
			}
			if(state == 8) {
				showAd();
				resetGame();
				state = 3;
			}
		}
	}

	/**
	 * Does nothing when the zone id property is missing or empty; otherwise it passes a table with
	 * that zoneId and showAt "mid" to a new AdLauncher.
	 */
	private void showAd() {
		if(!adsInitialized) {
			adZoneId = midlet.getAppProperty("VSERV_ZONE_ID");
			adsInitialized = true;
		}

		if(adZoneId != null && !adZoneId.equals("")) {
			Hashtable adProperties = new Hashtable();
			adProperties.put("zoneId", adZoneId);
			adProperties.put("showAt", "mid");
			new AdLauncher(midlet, adProperties);
		}
	}
}
