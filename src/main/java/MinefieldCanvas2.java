/*
 * Runs a 16 by 12 minesweeper game on a 128 by 128 canvas, with a title menu, settings, best
 * times, instructions and a loading screen, chosen by the screen field. A game thread in run()
 * repaints and then calls update() about every 40 ms. keyPressed(), on the event thread, mostly
 * just raises pressed flags, though a few soft and number keys change state directly. update()
 * consumes those flags for the current screen and switches screens, and paint() draws what the
 * screen and the needsRedraw, revealing and cursorMoved flags ask for. A board lives in three
 * parallel 192-entry arrays, mines, cellState and cellBackgrounds, indexed row * 16 + column,
 * and is copied into two TileMaps; best times live in record 1 of a RecordStore.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MinefieldCanvas2 extends MinefieldCanvas implements Runnable {

	private MinefieldMIDlet midlet;
	/**
	 * Top layer of the board, one tile per cell, set from cellState and mines by refreshSymbols()
	 * and refreshCursorSymbol().
	 */
	private TileMap symbolsGrid;
	/**
	 * Bottom layer of the board, rebuilt by loadTheme() for each new game and filled from
	 * cellBackgrounds.
	 */
	private TileMap backgroundGrid;
	/**
	 * Five-tile rows that print the best times for difficulties 1, 2 and 3 as mm:ss in
	 * drawHighScores().
	 */
	private TileMap recordGridOne;
	private TileMap recordGridTwo;
	private TileMap recordGridThree;
	/**
	 * Scratch holder for the last loaded image; every loader overwrites it right after use.
	 */
	private Image image;
	/**
	 * Full-screen background whose image is swapped whenever the title, high score or instruction
	 * screen changes.
	 */
	private AnimatedSprite screenSprite;
	private AnimatedSprite resumeButton;
	private AnimatedSprite newRecordBanner;
	private AnimatedSprite resetButton;
	private AnimatedSprite explosion;
	/**
	 * The three mine digits serve both the in-game counter (minesLeft) and the settings value
	 * (mineCount); update() moves them between the two layouts.
	 */
	private AnimatedSprite mineDigitOnes;
	private AnimatedSprite mineDigitTens;
	private AnimatedSprite mineDigitHundreds;
	private AnimatedSprite timerDigitOnes;
	private AnimatedSprite timerDigitTens;
	private AnimatedSprite timerDigitMinutesOnes;
	private AnimatedSprite timerDigitMinutesTens;
	private AnimatedSprite panel;
	private AnimatedSprite slideMenu;
	private AnimatedSprite themeIcon;
	private AnimatedSprite faceSprite;
	private AnimatedSprite vibrateToggle;
	private AnimatedSprite levelGreen;
	private AnimatedSprite levelOrange;
	private AnimatedSprite levelRed;
	/**
	 * Mines placed per game, 9 to 145 through settings; only 19, 26 and 33 give difficulty 1, 2
	 * and 3.
	 */
	private int mineCount;
	/**
	 * Counter shown in game; marking a covered cell lowers it and moving a mark to state 3 raises
	 * it again.
	 */
	private int minesLeft;
	/**
	 * Sum of the loading steps, 31 when done, used as the loading bar length in pixels.
	 */
	private int loadProgress;
	/**
	 * Per cell: 9 for a mine, 0 to 8 for the number of neighbouring mines, and 12 written on a
	 * wrongly marked cell when a game is lost.
	 */
	private int[] mines;
	/**
	 * Per cell: 1 covered, 0 revealed, 2 and 3 the two marks cycled by keyPressed(), and -3 to -1
	 * a reveal still fading in, which refreshSymbols() counts up to 0.
	 */
	private int[] cellState;
	/**
	 * Per cell background variant, 2 by default and 4, 6 or 8 on random cells; covered cells use
	 * this tile and revealed cells the tile just before it.
	 */
	private int[] cellBackgrounds;
	/**
	 * Ring buffer for floodReveal(); queueHead and queueTail keep their positions between floods,
	 * so only the distance between them matters.
	 */
	private int[] floodQueue;
	/**
	 * Best times in seconds indexed by difficulty 1 to 3; slot 0 is never read or written.
	 */
	private int[] bestTimes;
	private int queueTail;
	private int queueHead;
	/**
	 * Cursor pixel position; in game it is the top left of the cell, so cursorIndex must stay
	 * (cursorY / 8) * 16 + cursorX / 8 and both change together.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Current screen: 1 title, 2 game, 3 finished game, 4 settings, 5 high scores, 6 instructions,
	 * 7 loading.
	 */
	private int screen;
	/**
	 * Theme chosen in settings, 0 to 6; 0 means a random theme from 1 to 5 is loaded for each new
	 * game.
	 */
	private int theme;
	/**
	 * Game cursor saved when the game is left with key -7, restored by the Resume entry.
	 */
	private int savedX;
	private int savedY;
	/**
	 * Game time, advanced by run() only while screen is 2 and busy is false, plus what
	 * floodReveal() adds itself; 0 also means no game is running, which hides Resume.
	 */
	private int elapsedMillis;
	private int elapsedSeconds;
	private int difficulty;
	/**
	 * Its meaning depends on the screen: menu entry 1 to 6 on the title, row 1 to 4 in settings,
	 * board cell 0 to 191 in game.
	 */
	private int cursorIndex;
	private int savedCursorIndex;
	private int instructionPage;
	/**
	 * Theme actually loaded for the current board, so drawCursor() still knows it when theme is 0.
	 */
	private int appliedTheme;
	/**
	 * Key flags set by keyPressed() and cleared by update() once handled, so each press acts only
	 * once.
	 */
	private boolean pressedLeft;
	private boolean pressedRight;
	private boolean pressedFire;
	private boolean pressedUp;
	private boolean pressedDown;
	/**
	 * True while a slide or explosion animation runs inside update(); it hides the settings values
	 * and blocks leaving the finished-game screen.
	 */
	private boolean animating;
	/**
	 * Set by moves in game so drawGame() repaints only around the cursor instead of the whole
	 * board.
	 */
	private boolean cursorMoved;
	/**
	 * Set by floodReveal() so run() does not count that pass's time a second time; cleared at the
	 * end of the same loop pass.
	 */
	private boolean busy;
	private boolean vibrateOn;
	/**
	 * Loop flag of the game thread, set by start() and cleared by stop().
	 */
	private volatile boolean running;
	/**
	 * Requests a full redraw; the paint code clears it once drawn, so static screens are painted
	 * once per change.
	 */
	private boolean needsRedraw;
	private boolean newRecord;
	/**
	 * Keeps drawGame() redrawing the full board while a flood or an explosion animates.
	 */
	private boolean revealing;
	/**
	 * Makes run() call loadAssets() once the loading screen is shown.
	 */
	private boolean initPending;
	/**
	 * Whether the high score screen shows the reset prompt; while it shows, fire does not leave
	 * the screen.
	 */
	private boolean showingConfirm;

	/**
	 * Loads nothing; run() calls loadAssets() once screen 7 is shown.
	 */
	public MinefieldCanvas2(MinefieldMIDlet midlet) throws IOException {
		this.midlet = midlet;
		screen = 7; // loading
		loadProgress = 0;
		initPending = true;
	}

	/**
	 * Clears initPending first, then loads in steps, repainting after each so the loading bar
	 * grows; the steps add 1 + 3 + 5 + 7 + 5 + 8 + 2 = 31 to loadProgress.
	 */
	private void loadAssets() throws IOException {
		initPending = false;

		// 1 - Title screen
		image = Image.createImage("/screenone.png");
		screenSprite = new AnimatedSprite(image, 128, 128);
		// needsRedraw makes the next paint of screen 7 draw the title image instead of the bar.
		needsRedraw = true;
		repaint();
		serviceRepaints();
		needsRedraw = false;

		try {
			Thread.sleep(500);
		} catch (InterruptedException ie) {
			System.out.println(ie.getMessage());
		}

		// 2 - Variables
		vibrateOn = true;
		// The title cursor starts on entry 1 at (6, 60); each entry below it is 9 pixels lower.
		cursorIndex = 1;
		theme = 1;
		instructionPage = 1;
		cursorX = 6;
		cursorY = 60;
		savedX = 0;
		savedY = 0;
		savedCursorIndex = 0;
		showingConfirm = false;
		loadProgress++;
		repaint();
		serviceRepaints();

		// 3 - High scores
		minesLeft = 26;
		// 26 mines is the preset for difficulty 2, matching the value set next.
		mineCount = 26;
		difficulty = 2;
		elapsedMillis = 0;
		elapsedSeconds = 0;
		// Four slots so that difficulty 1 to 3 can index it directly.
		bestTimes = new int[4];
		loadRecords("minefieldrecords");
		loadProgress += 3;
		repaint();
		serviceRepaints();

		// 4 - Booleans
		newRecord = false;
		busy = false;
		floodQueue = new int[150];
		queueTail = 0;
		queueHead = 0;
		revealing = false;
		cursorMoved = false;
		loadProgress += 5;
		repaint();
		serviceRepaints();

		// 5 - Start screen sprites
		image = Image.createImage("/startscreen.png");
		screenSprite = new AnimatedSprite(image, 128, 128);
		image = Image.createImage("/noresume.png");
		resumeButton = new AnimatedSprite(image, 64, 9);
		resumeButton.placeAt(6, 69);
		image = Image.createImage("/inventory.png");
		panel = new AnimatedSprite(image, 128, 32);
		image = Image.createImage("/symbols.png");
		// 16 by 12 tiles of 8 by 8 pixels cover the 128 by 96 board above the panel placed at y
		// 96.
		symbolsGrid = new TileMap(16, 12, image, 8, 8);
		loadProgress += 7;
		repaint();
		serviceRepaints();

		// 6 - Settings sprites
		image = Image.createImage("/settings.png");
		slideMenu = new AnimatedSprite(image, 69, 64);
		image = Image.createImage("/reset.png");
		resetButton = new AnimatedSprite(image, 124, 62);
		resetButton.placeAt(2, 64);
		image = Image.createImage("/smilies.png");
		faceSprite = new AnimatedSprite(image, 16, 16);
		faceSprite.setAnchor(8, 8);
		faceSprite.placeAt(64, 112);
		loadProgress += 5;
		repaint();
		serviceRepaints();

		// 7 - Number sprites
		image = Image.createImage("/numbers.png");
		// All digit sprites and record rows share the numbers image, cut into 6 by 8 frames.
		recordGridOne = new TileMap(5, 1, image, 6, 8);
		recordGridTwo = new TileMap(5, 1, image, 6, 8);
		recordGridThree = new TileMap(5, 1, image, 6, 8);
		mineDigitOnes = new AnimatedSprite(image, 6, 8);
		mineDigitTens = new AnimatedSprite(image, 6, 8);
		mineDigitHundreds = new AnimatedSprite(image, 6, 8);
		timerDigitOnes = new AnimatedSprite(image, 6, 8);
		timerDigitTens = new AnimatedSprite(image, 6, 8);
		timerDigitMinutesOnes = new AnimatedSprite(image, 6, 8);
		timerDigitMinutesTens = new AnimatedSprite(image, 6, 8);
		image = Image.createImage("/greennumber.png");
		levelGreen = new AnimatedSprite(image, 18, 8);
		image = Image.createImage("/orangenumber.png");
		levelOrange = new AnimatedSprite(image, 18, 8);
		image = Image.createImage("/rednumber.png");
		levelRed = new AnimatedSprite(image, 18, 8);
		// The three preset labels share one spot with the mine digits in settings; drawSettings()
		// paints only the one that fits difficulty.
		levelGreen.placeAt(106, 88);
		levelOrange.placeAt(106, 88);
		levelRed.placeAt(106, 88);
		image = Image.createImage("/newrecord.png");
		newRecordBanner = new AnimatedSprite(image, 88, 32);
		newRecordBanner.placeAt(32, 32);
		image = Image.createImage("/themes.png");
		themeIcon = new AnimatedSprite(image, 8, 8);
		themeIcon.placeAt(112, 97);
		image = Image.createImage("/onoff.png");
		vibrateToggle = new AnimatedSprite(image, 16, 8);
		vibrateToggle.placeAt(106, 79);
		loadProgress += 8;
		repaint();
		serviceRepaints();

		// 8 - Arrays
		mines = new int[192];
		cellState = new int[192];
		cellBackgrounds = new int[192];
		loadProgress += 2;
		repaint();
		serviceRepaints();

		try {
			Thread.sleep(500);
		} catch (InterruptedException ie) {
			System.out.println(ie.getMessage());
		}

		// Loading ends on the title screen; from here run() drives the game.
		screen = 1;
		needsRedraw = true;
	}

	/**
	 * Drops mineCount mines on random free cells, never on cell 87 where the game cursor starts,
	 * then adds 1 to each non-mine neighbour of every mine. A taken cell or 87 undoes the step
	 * with i-- and draws again, so the loop ends only while fewer mines than free cells are asked
	 * for. Example: a mine at 20 (row 1, column 4) raises cells 3, 4, 5, 19, 21, 35, 36 and 37.
	 */
	private void placeMines() {
		Random r = new Random();
		int i;
		for (i = 0; i < mineCount; i++) {
			// Math.abs turns the negative remainders that nextInt() can give into usable indices.
			int j = Math.abs(r.nextInt() % 192);
			if (mines[j] == 0 && j != 87) {
				mines[j] = 9;
			} else {
				i--;
			}
		}
		for (i = 0; i < 192; i++) {
			// The edge tests stop neighbours from wrapping: i % 16 == 0 is the left column, 15 the
			// right column, i < 16 the top row and i >= 176 the bottom row.
			if (mines[i] == 9) {
				// Left
				if (i % 16 != 0 && mines[i - 1] != 9) {
					mines[i - 1]++;
				}
				// Right
				if (i % 16 != 15 && mines[i + 1] != 9) {
					mines[i + 1]++;
				}
				// Up
				if (i >= 16 && mines[i - 16] != 9) {
					mines[i - 16]++;
				}
				// Down
				if (i < 176 && mines[i + 16] != 9) {
					mines[i + 16]++;
				}
				// Upper Left
				if (i % 16 != 0 && i >= 16 && mines[i - 17] != 9) {
					mines[i - 17]++;
				}
				// Upper Right
				if (i >= 16 && i % 16 != 15 && mines[i - 15] != 9) {
					mines[i - 15]++;
				}
				// Lower Left
				if (i % 16 != 0 && i < 176 && mines[i + 15] != 9) {
					mines[i + 15]++;
				}
				// Lower Right
				if (i % 16 != 15 && i < 176 && mines[i + 17] != 9) {
					mines[i + 17]++;
				}
			}
		}
	}

	/**
	 * Turns some cells of cellBackgrounds from 2 into 4, 6 or 8, only on cells still at 2, so each
	 * cell changes at most once and cellBackgrounds must be reset to 2 first. Each loop runs its
	 * count plus one times because of <=; fourCount = 20 + 7 = 27 gives 28 cells set to 4.
	 */
	private void placeBackgrounds() {
		Random rnd = new Random();
		Random rndA = new Random();
		Random rndB = new Random();
		Random rndC = new Random();
		int i;
		// rnd only picks the counts, 20 to 49, then 5 to 9, then 3 to 5; rndA, rndB and rndC pick
		// the cells.
		int fourCount = Math.abs(rnd.nextInt() % 30) + 20;
		for (i = 0; i <= fourCount; i++) {
			int j = Math.abs(rndA.nextInt() % 192);
			if (cellBackgrounds[j] == 2) {
				cellBackgrounds[j] = 4;
			} else {
				i--;
			}
		}
		int sixCount = Math.abs(rnd.nextInt() % 5) + 5;
		for (i = 0; i <= sixCount; i++) {
			int j = Math.abs(rndB.nextInt() % 192);
			if (cellBackgrounds[j] == 2) {
				cellBackgrounds[j] = 6;
			} else {
				i--;
			}
		}
		int eightCount = Math.abs(rnd.nextInt() % 3) + 3;
		for (i = 0; i <= eightCount; i++) {
			int j = Math.abs(rndC.nextInt() % 192);
			if (cellBackgrounds[j] == 2) {
				cellBackgrounds[j] = 8;
			} else {
				i--;
			}
		}
	}

	/**
	 * running is set before the thread starts so run() does not exit at once.
	 */
	public final void start() {
		this.running = true;
		new Thread(this).start();
	}

	/**
	 * Frame loop: draw, update, then sleep out the rest of 40 ms. Game time is added in two parts,
	 * the work and the sleep, so a 12 ms pass adds 12 and then 28, one full frame.
	 */
	public final void run() {
		while (this.running) {
			long start = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			// Loads outside paint() once the canvas is shown, so each step's repaint reaches the
			// screen and the loading bar grows.
			if (initPending && isShown()) {
				try {
					loadAssets();
				} catch (IOException ie) {
					System.out.println(ie.getMessage());
				}
			}
			update();
			long end = System.currentTimeMillis();
			int elapsed = (int) (end - start);
			// While busy, floodReveal() has already counted this pass's time itself.
			if (screen == 2 && !busy) {
				elapsedMillis += elapsed;
			}
			if (elapsed < 40) {
				try {
					Thread.sleep(40 - elapsed); // 40ms = 25 FPS
					if (screen == 2 && !busy) {
						elapsedMillis += 40 - elapsed;
					}
				} catch (InterruptedException ie) {
					System.out.println(ie.getMessage());
				}
			}
			// busy lasts only for the pass in which the flood ran.
			if (busy) {
				busy = false;
			}
		}
	}

	// CANVAS

	public final void paint(Graphics g) {
		// Title and settings draw only when needsRedraw is set and leave the last frame in place
		// otherwise; the game screens draw on every call.
		switch (screen){
		case 1: // Title
			if (needsRedraw) {
				drawTitle(g);
				drawCursor(g);
				needsRedraw = false;
			}
			return;
		case 2: // Game
			drawGame(g);
			drawCursor(g);
			return;
		case 3:
			drawGame(g);
			// The finished board stays under the face or the explosion.
			drawGameOver(g);
			return;
		case 4:
			if (needsRedraw) {
				drawSettings(g);
				if (!animating) {
					drawCursor(g);
				}
				needsRedraw = false;
			}
			return;
		case 5:
			drawHighScores(g);
			if (showingConfirm) {
				// Painted every frame while the prompt is on, over whatever the last full redraw
				// left.
				resetButton.paint(g);
			}
			return;
		case 6:
			drawInstructions(g);
			drawCursor(g);
			return;
		case 7:
			// Loading Screen: run() loads the assets; these paints draw the title once and then
			// the bar.
			if (needsRedraw) {
				drawTitle(g);
				needsRedraw = false;
			} else {
				drawLoadingBar(g);
			}
			return;
		}
	}

	/**
	 * A one-pixel red line from x 53 that grows with loadProgress, reaching x 84 when loading
	 * ends.
	 */
	private void drawLoadingBar(Graphics g) {
		if (loadProgress > 0) {
			g.setColor(0xff0000);
			g.drawLine(53, 92, 53 + loadProgress, 92);
		}
	}

	private void drawTitle(Graphics g) {
		screenSprite.paint(g);
		// noresume.png sits at (6, 69), over the Resume entry, whenever no game is in progress.
		if (elapsedMillis == 0 && (screen == 1 || screen == 4)) {
			resumeButton.paint(g);
		}
	}

	/**
	 * Splits the count into hundreds, tens and ones; 145 gives frames 1, 4 and 5.
	 */
	private void drawSettings(Graphics g) {
		mineDigitOnes.setFrame((mineCount % 100) % 10);
		mineDigitTens.setFrame((mineCount % 100) / 10);
		mineDigitHundreds.setFrame(mineCount / 100);
		themeIcon.setFrame(theme);
		drawTitle(g);
		slideMenu.paint(g);
		// During the slide only the menu moves; values and cursor appear once animating is false.
		if (!animating) {
			switch (difficulty) {
			case 0:
				mineDigitOnes.paint(g);
				mineDigitTens.paint(g);
				mineDigitHundreds.paint(g);
				break;
			case 1:
				levelGreen.paint(g);
				break;
			case 2:
				levelOrange.paint(g);
				break;
			case 3:
				levelRed.paint(g);
				break;
			}
			themeIcon.paint(g);
			if (vibrateOn) {
				vibrateToggle.setFrame(0);
			} else {
				vibrateToggle.setFrame(1);
			}
			vibrateToggle.paint(g);
		}
	}

	/**
	 * Repaints in layers: background, symbols, then the panel and mine counter only on a full
	 * redraw, while the timer is recomputed and drawn on every call.
	 */
	private void drawGame(Graphics g) {
		// A cursor move asks both grids to repaint only around cursorIndex instead of all 192
		// cells.
		if (cursorMoved) {
			backgroundGrid.paintAround(g, cursorIndex, 16, 192);
			symbolsGrid.paintAround(g, cursorIndex, 16, 192);
			cursorMoved = false;
		}
		if (revealing || needsRedraw) {
			if (needsRedraw) {
				needsRedraw = false;
			}
			backgroundGrid.paint(g);
			symbolsGrid.paint(g);
			// Mines, smilie, and timer
			panel.paint(g);
			mineDigitOnes.setFrame((minesLeft % 100) % 10);
			mineDigitTens.setFrame((minesLeft % 100) / 10);
			mineDigitHundreds.setFrame(minesLeft / 100);
			mineDigitOnes.paint(g);
			mineDigitTens.paint(g);
			mineDigitHundreds.paint(g);
		}
		// Timer
		elapsedSeconds = elapsedMillis / 1000;
		// elapsedSeconds is updated only in the line above, and finishGame() reads it for records.
		// Example: 754 s is 12 min 34 s, giving the digits 1, 2, 3 and 4.
		timerDigitOnes.setFrame((elapsedSeconds % 60) % 10);
		timerDigitTens.setFrame((elapsedSeconds % 60) / 10);
		timerDigitMinutesOnes.setFrame((elapsedSeconds / 60) % 10);
		timerDigitMinutesTens.setFrame((elapsedSeconds / 60) / 10);
		timerDigitOnes.paint(g);
		timerDigitTens.paint(g);
		timerDigitMinutesOnes.paint(g);
		timerDigitMinutesTens.paint(g);
	}

	/**
	 * Shows the explosion while it animates, otherwise the face set by finishGame(); the record
	 * banner shows on one paint only, since newRecord is cleared here.
	 */
	private void drawGameOver(Graphics g) {
		// Winner or loser
		if (animating) {
			explosion.paint(g);
			return;
		}
		faceSprite.paint(g);
		if (newRecord) {
			newRecordBanner.paint(g);
			newRecord = false;
		}
	}

	/**
	 * Prints each best time as mm:ss with tile = digit + 1 and tile 11 between minutes and
	 * seconds. The default 3600 s prints as 60:00: 60 minutes give tiles 7 and 1, and 0 seconds
	 * give tiles 1 and 1.
	 */
	private void drawHighScores(Graphics g) {
		if (needsRedraw) {
			screenSprite.paint(g);
			// Easy
			recordGridOne.setPosition(50, 38);
			recordGridOne.setCell(0, 0, (bestTimes[1] / 60) / 10 + 1);
			recordGridOne.setCell(1, 0, (bestTimes[1] / 60) % 10 + 1);
			recordGridOne.setCell(2, 0, 11);
			recordGridOne.setCell(3, 0, (bestTimes[1] % 60) / 10 + 1);
			recordGridOne.setCell(4, 0, (bestTimes[1] % 60) % 10 + 1);
			recordGridOne.paint(g);
			// Medium
			recordGridTwo.setPosition(50, 63);
			recordGridTwo.setCell(0, 0, (bestTimes[2] / 60) / 10 + 1);
			recordGridTwo.setCell(1, 0, (bestTimes[2] / 60) % 10 + 1);
			recordGridTwo.setCell(2, 0, 11);
			recordGridTwo.setCell(3, 0, (bestTimes[2] % 60) / 10 + 1);
			recordGridTwo.setCell(4, 0, (bestTimes[2] % 60) % 10 + 1);
			recordGridTwo.paint(g);
			// Hard
			recordGridThree.setPosition(50, 88);
			recordGridThree.setCell(0, 0, (bestTimes[3] / 60) / 10 + 1);
			recordGridThree.setCell(1, 0, (bestTimes[3] / 60) % 10 + 1);
			recordGridThree.setCell(2, 0, 11);
			recordGridThree.setCell(3, 0, (bestTimes[3] % 60) / 10 + 1);
			recordGridThree.setCell(4, 0, (bestTimes[3] % 60) % 10 + 1);
			recordGridThree.paint(g);
			needsRedraw = false;
		}
	}

	private void drawInstructions(Graphics g) {
		if (needsRedraw) {
			screenSprite.paint(g);
			needsRedraw = false;
		}
	}

	/**
	 * Draws the four corners of an 8 by 8 box, each leg 3 pixels long, at cursorX, cursorY.
	 */
	private void drawCursor(Graphics g) {
		// In game, themes 2 and 4 get a red cursor
		if (appliedTheme != 2 && appliedTheme != 4 || screen != 2) {
			// && binds before ||, so red is used only when screen is 2 and appliedTheme is 2 or 4.
			g.setColor(0xffff00);
		} else {
			g.setColor(0xff0000);
		}
		g.drawLine(cursorX, cursorY, cursorX, cursorY + 2);
		g.drawLine(cursorX, cursorY, cursorX + 2, cursorY);
		g.drawLine(cursorX + 5, cursorY, cursorX + 7, cursorY);
		g.drawLine(cursorX + 7, cursorY, cursorX + 7, cursorY + 2);
		g.drawLine(cursorX, cursorY + 5, cursorX, cursorY + 7);
		g.drawLine(cursorX, cursorY + 7, cursorX + 2, cursorY + 7);
		g.drawLine(cursorX + 5, cursorY + 7, cursorX + 7, cursorY + 7);
		g.drawLine(cursorX + 7, cursorY + 7, cursorX + 7, cursorY + 5);
	}

	/**
	 * Copies every cell's state into symbolsGrid: revealed cells show their mines value, covered
	 * and marked cells show fixed tiles. A fading cell shows tile 13, then 14, then 15 and moves
	 * one state up on each call, so a cell set to -3 reaches 0 after three calls; the number of
	 * calls, not time, drives the fade.
	 */
	private void refreshSymbols() {
		for (int i = 0; i < 192; i++) {
			switch (cellState[i]) {
			case 0:
				symbolsGrid.setCell(i % 16, i / 16, mines[i]);
				break;
			case 1:
				symbolsGrid.setCell(i % 16, i / 16, 0);
				break;
			case 2:
				symbolsGrid.setCell(i % 16, i / 16, 10);
				break;
			case 3:
				symbolsGrid.setCell(i % 16, i / 16, 11);
				break;
			case -1: // faint 0
				symbolsGrid.setCell(i % 16, i / 16, 15);
				cellState[i]++;
				break;
			case -2: // faint 1
				symbolsGrid.setCell(i % 16, i / 16, 14);
				cellState[i]++;
				break;
			case -3: // faint 2
				symbolsGrid.setCell(i % 16, i / 16, 13);
				cellState[i]++;
				break;
			}
		}
	}

	/**
	 * Single-cell form of refreshSymbols() for cursorIndex; it has no fade cases, so a fading cell
	 * is left unchanged.
	 */
	private void refreshCursorSymbol() {
		switch (cellState[cursorIndex]) {
		case 0:
			symbolsGrid.setCell(cursorIndex % 16, cursorIndex / 16,
					mines[cursorIndex]);
			break;
		case 1:
			symbolsGrid.setCell(cursorIndex % 16, cursorIndex / 16, 0);
			break;
		case 2:
			symbolsGrid.setCell(cursorIndex % 16, cursorIndex / 16, 10);
			break;
		case 3:
			symbolsGrid.setCell(cursorIndex % 16, cursorIndex / 16, 11);
			break;
		}
	}

	/**
	 * Picks each background tile from cellBackgrounds: the value itself for covered or marked cells
	 * (state above 0), one less for revealed or fading cells. A value of 4 gives tile 4 before the
	 * reveal and tile 3 after it.
	 */
	private void refreshBackgrounds() {
		for (int i = 0; i < 192; i++) {
			if (cellState[i] > 0) {
				backgroundGrid.setCell(i % 16, i / 16, cellBackgrounds[i]);
			} else {
				backgroundGrid.setCell(i % 16, i / 16, cellBackgrounds[i] - 1);
			}
		}
	}

	/**
	 * Same tile rule as refreshBackgrounds(), for the cursor cell only.
	 */
	private void refreshCursorBackground() {
		if (cellState[cursorIndex] > 0) {
			backgroundGrid.setCell(cursorIndex % 16, cursorIndex / 16,
					cellBackgrounds[cursorIndex]);
		} else {
			backgroundGrid.setCell(cursorIndex % 16, cursorIndex / 16,
					cellBackgrounds[cursorIndex] - 1);
		}
	}

	/**
	 * Handles the key flags for the current screen once per frame on the game thread, and each
	 * branch clears the flags it used. There is no case for screen 7, so during loading the thread
	 * only repaints. Entering settings, a flood and a lost game repaint synchronously and block
	 * this thread until they finish.
	 */
	private void update() {
		switch (screen){
		case 1: // Title
			if (pressedDown) {
				// Entries are 9 pixels apart; from entry 6 the cursor wraps 45 pixels up to entry
				// 1, and entry 2 is skipped both ways when elapsedMillis is 0.
				if (cursorIndex <= 5) {
					cursorY += 9;
					cursorIndex++;
					if (cursorIndex == 2 && elapsedMillis == 0) {
						cursorY += 9;
						cursorIndex++;
					}
				} else {
					cursorY -= 45;
					cursorIndex = 1;
				}
				pressedDown = false;
				needsRedraw = true;
			} else if (pressedUp) {
				if (cursorIndex >= 2) {
					cursorY -= 9;
					cursorIndex--;
					if (cursorIndex == 2 && elapsedMillis == 0) {
						cursorY -= 9;
						cursorIndex--;
					}
				} else {
					cursorY += 45;
					cursorIndex = 6;
				}
				pressedUp = false;
				needsRedraw = true;
			} else if (pressedFire) {
				switch (cursorIndex) {
				// Mines must be cleared, backgrounds reset to 2 and every cell covered before
				// placeMines() and placeBackgrounds() run, since both only fill cells still at
				// their defaults.
				case 1: // New Game
					elapsedMillis = 0;
					elapsedSeconds = 0;
					for (int i = 0; i < 192; i++) {
						mines[i] = 0;
					}
					for (int i = 0; i < 192; i++) {
						cellBackgrounds[i] = 2;
					}
					for (int i = 0; i < 192; i++) {
						cellState[i] = 1;
					}
					placeMines();
					placeBackgrounds();
					loadTheme();
					// The shared digit sprites move to the game panel layout, since settings
					// places them elsewhere.
					mineDigitOnes.placeAt(23, 102);
					mineDigitTens.placeAt(15, 102);
					mineDigitHundreds.placeAt(7, 102);
					timerDigitOnes.placeAt(118, 102);
					timerDigitTens.placeAt(110, 102);
					timerDigitMinutesOnes.placeAt(98, 102);
					timerDigitMinutesTens.placeAt(90, 102);
					panel.placeAt(0, 96);
					refreshBackgrounds();
					refreshSymbols();
					minesLeft = mineCount;
					// (56, 40) is column 7, row 5, so cell 5 * 16 + 7 = 87, the cell placeMines()
					// keeps free.
					cursorX = 56;
					cursorY = 40;
					cursorIndex = 87;
					screen = 2;
					needsRedraw = true;
					break;
				case 2: // Resume
					mineDigitOnes.placeAt(23, 102);
					mineDigitTens.placeAt(15, 102);
					mineDigitHundreds.placeAt(7, 102);
					timerDigitOnes.placeAt(118, 102);
					timerDigitTens.placeAt(110, 102);
					timerDigitMinutesOnes.placeAt(98, 102);
					timerDigitMinutesTens.placeAt(90, 102);
					panel.placeAt(0, 96);
					refreshBackgrounds();
					refreshSymbols();
					// Restores the saved cursor; the board arrays were left untouched, so the same
					// game goes on.
					cursorX = savedX;
					cursorY = savedY;
					cursorIndex = savedCursorIndex;
					screen = 2;
					needsRedraw = true;
					break;
				case 3: // Settings
					// The menu starts off screen at x 128, steps to 127, then moves 2 pixels per
					// repaint while x >= 60, stopping at x 59 after 34 steps, all within this one
					// update() call.
					slideMenu.placeAt(128, 64);
					screen = 4;
					needsRedraw = true;
					mineDigitOnes.placeAt(118, 88);
					mineDigitTens.placeAt(112, 88);
					mineDigitHundreds.placeAt(106, 88);
					animating = true;
					slideMenu.placeAt(slideMenu.x - 1, slideMenu.y);
					while (slideMenu.x >= 60) {
						slideMenu.placeAt(slideMenu.x - 2, slideMenu.y);
						long start = System.currentTimeMillis();
						needsRedraw = true;
						repaint();
						serviceRepaints();
						long end = System.currentTimeMillis();
						int elapsed = (int) (end - start);
						// With a 1 ms target, the sleep runs only when a repaint took under 1 ms.
						if (elapsed < 1) { // 1ms = 1000 FPS
							try {
								Thread.sleep(1 - elapsed);
							} catch (InterruptedException ie) {
								System.out.println(ie.getMessage());
							}
						}
					}
					animating = false;
					// The settings cursor opens on row 2, the mine count; rows 1 to 4 lie at y 79,
					// 88, 97 and 106.
					cursorX = 66;
					cursorY = 88;
					cursorIndex = 2;
					needsRedraw = true;
					break;
				case 4: // High Scores
					try {
						image = Image.createImage("/highscorescreen.png");
						screenSprite = new AnimatedSprite(image, 128, 128);
					} catch (IOException ie) {
						System.out.println(ie.getMessage());
					}
					screen = 5;
					needsRedraw = true;
					cursorX = 2;
					cursorY = 113;
					break;
				case 5: // Instructions
					try {
						image = Image.createImage("/instructions.png");
						screenSprite = new AnimatedSprite(image, 128, 128);
					} catch (IOException ie) {
						System.out.println(ie.getMessage());
					}
					screen = 6;
					instructionPage = 1;
					needsRedraw = true;
					cursorX = 36;
					cursorY = 112;
					break;
				case 6: // Exit
					// Ends the MIDlet and clears running, so the frame loop exits after this pass.
					midlet.destroyApp(true);
					stop();
					midlet.notifyDestroyed();
					break;
				}
				pressedFire = false;
			} else if (pressedLeft || pressedRight) {
				pressedLeft = false;
				pressedRight = false;
			}
			break;
		case 2: // Game
			if (pressedDown) {
				// These bounds keep the cursor on the board, y 0 to 88 and x 0 to 120 in 8-pixel
				// steps, with cursorIndex moving 16 per row and 1 per column.
				if (cursorY <= 80) {
					cursorY += 8;
					cursorIndex += 16;
				}
				pressedDown = false;
				cursorMoved = true;
			} else if (pressedUp) {
				if (cursorY >= 8) {
					cursorY -= 8;
					cursorIndex -= 16;
				}
				pressedUp = false;
				cursorMoved = true;
			} else if (pressedLeft) {
				if (cursorX >= 8) {
					cursorX -= 8;
					cursorIndex--;
				}
				pressedLeft = false;
				cursorMoved = true;
			} else if (pressedRight) {
				if (cursorX <= 112) {
					cursorX += 8;
					cursorIndex++;
				}
				pressedRight = false;
				cursorMoved = true;
			} else if (pressedFire) {
				// Only covered cells open; cells marked 2 or 3 ignore fire.
				if (cellState[cursorIndex] == 1) {
					cellState[cursorIndex] = 0;
					refreshCursorBackground();
					refreshCursorSymbol();
					// A 0 spreads the reveal first. Then a 9 loses, and any other cell checks for a
					// win, since it or its flood may have opened the last covered cells.
					if (mines[cursorIndex] == 0) {
						floodReveal();
					}
					if (mines[cursorIndex] == 9) {
						finishGame(false);
					} else if (isWon()) {
						finishGame(true);
					}
				}
				pressedFire = false;
				cursorMoved = true;
			}
			break;
		case 3:
			if (pressedFire) {
				// Leaving waits until the explosion is over, and all flags are dropped so keys
				// pressed during it do nothing later.
				if (!animating) {
					screen = 1;
					elapsedMillis = 0;
					elapsedSeconds = 0;
					needsRedraw = true;
					cursorIndex = 1;
					cursorX = 6;
					cursorY = 60;
				}
				pressedRight = false;
				pressedLeft = false;
				pressedUp = false;
				pressedDown = false;
				pressedFire = false;
			}
			break;
		case 4: // Settings
			if (pressedDown) {
				// Four rows 9 pixels apart, wrapping 27 pixels between rows 4 and 1.
				if (cursorIndex <= 3) {
					cursorY += 9;
					cursorIndex++;
				} else {
					cursorY -= 27;
					cursorIndex = 1;
				}
				pressedDown = false;
				needsRedraw = true;
			} else if (pressedUp) {
				if (cursorIndex >= 2) {
					cursorY -= 9;
					cursorIndex--;
				} else {
					cursorY += 27;
					cursorIndex = 4;
				}
				pressedUp = false;
				needsRedraw = true;
			} else if (pressedLeft) {
				// On row 1, left and right both toggle vibration.
				if (cursorIndex == 1) {
					if (vibrateOn) {
						vibrateOn = false;
					} else {
						vibrateOn = true;
					}
				} else if (cursorIndex == 2) {
					// Keeps mineCount at 9 or above; difficulty follows the exact count, so
					// stepping from 26 to 25 gives difficulty 0.
					if (mineCount >= 10) {
						mineCount--;
					}
					if (mineCount == 19) {
						difficulty = 1;
					} else if (mineCount == 26) {
						difficulty = 2;
					} else if (mineCount == 33) {
						difficulty = 3;
					} else {
						difficulty = 0;
					}
				} else if (cursorIndex == 3) { // Theme
					// Cycles down through 6 to 0 and wraps from 0 back to 6.
					if (theme >= 1) {
						theme--;
					} else {
						theme = 6;
					}
				}
				pressedLeft = false;
				needsRedraw = true;
			} else if (pressedRight) {
				if (cursorIndex == 1) {
					if (vibrateOn) {
						vibrateOn = false;
					} else {
						vibrateOn = true;
					}
				} else if (cursorIndex == 2) {
					// Keeps mineCount at 145 or below, leaving at least 47 of the 192 cells free.
					if (mineCount <= 144) {
						mineCount++;
					}
					if (mineCount == 19) {
						difficulty = 1;
					} else if (mineCount == 26) {
						difficulty = 2;
					} else if (mineCount == 33) {
						difficulty = 3;
					} else {
						difficulty = 0;
					}
				} else if (cursorIndex == 3) { // Theme
					if (theme <= 5) {
						theme = theme + 1;
					} else {
						theme = 0;
					}
				}
				pressedRight = false;
				needsRedraw = true;
			} else if (pressedFire) {
				// Row 4 leaves settings with the title cursor on entry 3 at y 78; the menu jumps
				// back to x 128 without a slide.
				if (cursorIndex == 4) {
					cursorIndex = 3;
					cursorX = 6;
					cursorY = 78;
					screen = 1;
					animating = true;
					slideMenu.placeAt(128, slideMenu.y);
					repaint();
					serviceRepaints();
					animating = false;
				}
				pressedFire = false;
				needsRedraw = true;
			}
			break;
		case 5: // High Scores
			// Fire is ignored while the reset prompt shows; keyPressed() clears it when the prompt
			// closes.
			if (pressedFire && !showingConfirm) {
				pressedFire = false;
				cursorX = 6;
				// Back on the title, the cursor sits on entry 4, High Scores, at y 87.
				cursorY = 87;
				screen = 1;
				needsRedraw = true;
				try {
					image = Image.createImage("/startscreen.png");
					screenSprite = new AnimatedSprite(image, 128, 128);
				} catch (IOException ie) {
					System.out.println(ie.getMessage());
				}
			} else if (pressedUp || pressedDown) {
				pressedUp = false;
				pressedDown = false;
			} else if (pressedLeft || pressedRight) {
				pressedLeft = false;
				pressedRight = false;
			}
			break;
		case 6: // Instructions
			if (pressedFire) {
				pressedFire = false;
				cursorX = 6;
				cursorY = 96;
				screen = 1;
				needsRedraw = true;
				try {
					image = Image.createImage("/startscreen.png");
					screenSprite = new AnimatedSprite(image, 128, 128);
				} catch (IOException ie) {
					System.out.println(ie.getMessage());
				}
			} else if (pressedLeft) {
				// Left and right step through instruction pages 1 to 4, wrapping from 1 to 4 and
				// from 4 to 1, and load the matching image.
				switch (instructionPage) {
				case 1:
					instructionPage = instructionPage + 3;
					try {
						image = Image.createImage("/instructions4.png");
						screenSprite = new AnimatedSprite(image, 128, 128);
					} catch (IOException ie) {
						System.out.println(ie.getMessage());
					}
					needsRedraw = true;
					pressedLeft = false;
					break;
				case 2:
					instructionPage--;
					try {
						image = Image.createImage("/instructions.png");
						screenSprite = new AnimatedSprite(image, 128, 128);
					} catch (IOException ie) {
						System.out.println(ie.getMessage());
					}
					needsRedraw = true;
					pressedLeft = false;
					break;
				case 3:
					instructionPage--;
					try {
						image = Image.createImage("/instructions2.png");
						screenSprite = new AnimatedSprite(image, 128, 128);
					} catch (IOException ie) {
						System.out.println(ie.getMessage());
					}
					needsRedraw = true;
					pressedLeft = false;
					break;
				case 4:
					instructionPage--;
					try {
						image = Image.createImage("/instructions3.png");
						screenSprite = new AnimatedSprite(image, 128, 128);
					} catch (IOException ie) {
						System.out.println(ie.getMessage());
					}
					needsRedraw = true;
					pressedLeft = false;
					break;
				}
			} else if (pressedRight) {
				switch (instructionPage) {
				case 1:
					instructionPage++;
					try {
						image = Image.createImage("/instructions2.png");
						screenSprite = new AnimatedSprite(image, 128, 128);
					} catch (IOException ie) {
						System.out.println(ie.getMessage());
					}
					needsRedraw = true;
					pressedRight = false;
					break;
				case 2:
					instructionPage++;
					try {
						image = Image.createImage("/instructions3.png");
						screenSprite = new AnimatedSprite(image, 128, 128);
					} catch (IOException ie) {
						System.out.println(ie.getMessage());
					}
					needsRedraw = true;
					pressedRight = false;
					break;
				case 3:
					instructionPage++;
					try {
						image = Image.createImage("/instructions4.png");
						screenSprite = new AnimatedSprite(image, 128, 128);
					} catch (IOException ie) {
						System.out.println(ie.getMessage());
					}
					needsRedraw = true;
					pressedRight = false;
					break;
				case 4:
					instructionPage = instructionPage - 3;
					try {
						image = Image.createImage("/instructions.png");
						screenSprite = new AnimatedSprite(image, 128, 128);
					} catch (IOException ie) {
						System.out.println(ie.getMessage());
					}
					needsRedraw = true;
					pressedRight = false;
					break;
				}
			} else if (pressedUp || pressedDown) {
				pressedUp = false;
				pressedDown = false;
			}
			break;
		}
	}

	// INPUT

	public final void keyPressed(int keyCode) {
		// Runs on the event thread. The five game actions below only raise a flag for update();
		// any other key, with game action 0 or another one (key 1 often carries GAME_A), goes on
		// to the checks below.
		int action = getGameAction(keyCode);
		switch (action) {
		case Canvas.UP:
			pressedUp = true;
			return;
		case Canvas.DOWN:
			pressedDown = true;
			return;
		case Canvas.LEFT:
			pressedLeft = true;
			return;
		case Canvas.RIGHT:
			pressedRight = true;
			return;
		case Canvas.FIRE:
			pressedFire = true;
			return;
		case 0:
			break;
		}
		// Soft keys and number keys
		if ((keyCode == Canvas.KEY_NUM1 || keyCode == -6)
				&& screen == 2 && cellState[cursorIndex] == 1 && minesLeft > 0) {
			// In game, key 1 or -6 cycles a covered cell through the marks, 1 to 2 to 3 and back
			// to 1. The first mark needs minesLeft above 0 and lowers it, and moving to state 3
			// raises it again. A mark can end the game, since isWon() counts state 2 as done.
			cellState[cursorIndex] = 2;
			needsRedraw = true;
			refreshCursorSymbol();
			minesLeft--;
			if (isWon()) {
				finishGame(true);
			}
			return;
		} else if ((keyCode == Canvas.KEY_NUM1 || keyCode == -6)
				&& screen == 2 && cellState[cursorIndex] == 2) {
			cellState[cursorIndex] = 3;
			needsRedraw = true;
			refreshCursorSymbol();
			minesLeft++;
			return;
		} else if ((keyCode == Canvas.KEY_NUM1 || keyCode == -6)
				&& screen == 2 && cellState[cursorIndex] == 3) {
			needsRedraw = true;
			cellState[cursorIndex] = 1;
			refreshCursorSymbol();
			return;
		} else if (keyCode == -6 && screen == 5 && showingConfirm) {
			// Resetting writes the 3600 s default to all three slots and saves them at once.
			bestTimes[1] = 3600;
			bestTimes[2] = 3600;
			bestTimes[3] = 3600;
			// The flags go first, so a fire pressed under the prompt is dropped before the prompt
			// closes and update() can take it.
			pressedRight = false;
			pressedLeft = false;
			pressedUp = false;
			pressedFire = false;
			pressedDown = false;
			needsRedraw = true;
			showingConfirm = false;
			saveRecords("minefieldrecords");
			return;
		} else if ((keyCode == -6 || keyCode == Canvas.KEY_NUM1)
				&& (screen == 1 || screen == 4 || screen == 5 || screen == 6)) {
			// On the menu screens these keys act as fire.
			pressedFire = true;
		} else if (keyCode == -7 && screen == 2 && !busy) {
			// MENU for pause
			screen = 1;
			// Leaving in mid-game saves the cursor for Resume and keeps the board; busy blocks
			// this while a flood runs.
			savedX = cursorX;
			savedY = cursorY;
			savedCursorIndex = cursorIndex;
			faceSprite.setFrame(0);
			needsRedraw = true;
			// With time on the clock the cursor lands on Resume, entry 2 at y 69; otherwise it
			// lands on New Game.
			if (elapsedMillis != 0) {
				cursorIndex = 2;
				cursorX = 6;
				cursorY = 69;
			} else {
				cursorIndex = 1;
				cursorX = 6;
				cursorY = 60;
			}
			pressedUp = false;
			pressedLeft = false;
			pressedFire = false;
			pressedRight = false;
		} else if (keyCode == -7 && screen == 3) {
			// -7 leaves the finished board the same way fire does.
			pressedFire = true;
		} else if (keyCode == -7 && screen == 5) {
			if (!showingConfirm) {
				// Each -7 toggles the reset prompt.
				showingConfirm = true;
			} else {
				showingConfirm = false;
			}
			needsRedraw = true;
			pressedFire = false;
			pressedRight = false;
			pressedLeft = false;
			pressedUp = false;
			pressedDown = false;
		}
	}

	// ASSETS

	private void loadTheme() {
		// Builds backgroundGrid and the explosion sprite for the chosen theme and records it in
		// appliedTheme. Theme 0 picks 1 to 5 at random, loads that theme through the recursive
		// call, then sets theme back to 0 so the next game picks again. A failed load only prints
		// the error and leaves any object not yet replaced as it was.
		switch (theme) {
		case 0:
			theme = Math.abs(new Random().nextInt() % 5) + 1;
			loadTheme();
			theme = 0;
			return;
		case 1:
			try { // Forrest
				image = Image.createImage("/forrest.png");
				backgroundGrid = new TileMap(16, 12, image, 8, 8);
				image = Image.createImage("/explosion.png");
				explosion = new AnimatedSprite(image, 24, 24);
				explosion.setAnchor(12, 24);
				appliedTheme = theme;
			} catch (Exception e) {
				System.out.println(e);
			}
			return;
		case 2:
			try { // Desert
				image = Image.createImage("/desert.png");
				backgroundGrid = new TileMap(16, 12, image, 8, 8);
				image = Image.createImage("/explosion.png");
				explosion = new AnimatedSprite(image, 24, 24);
				explosion.setAnchor(12, 24);
				appliedTheme = theme;
			} catch (Exception e) {
				System.out.println(e);
			}
			return;
		case 3: // Flowers
			try {
				image = Image.createImage("/flowers.png");
				backgroundGrid = new TileMap(16, 12, image, 8, 8);
				image = Image.createImage("/explosion.png");
				explosion = new AnimatedSprite(image, 24, 24);
				explosion.setAnchor(12, 24);
				appliedTheme = theme;
			} catch (Exception e) {
				System.out.println(e);
			}
			return;
		case 4: // Winter
			try {
				image = Image.createImage("/winter.png");
				backgroundGrid = new TileMap(16, 12, image, 8, 8);
				image = Image.createImage("/winterexplosion.png");
				explosion = new AnimatedSprite(image, 24, 24);
				explosion.setAnchor(12, 24);
				appliedTheme = theme;
			} catch (Exception e) {
				System.out.println(e);
			}
			return;
		case 5: // Water
			try {
				image = Image.createImage("/ocean.png");
				backgroundGrid = new TileMap(16, 12, image, 8, 8);
				image = Image.createImage("/winterexplosion.png");
				explosion = new AnimatedSprite(image, 24, 24);
				explosion.setAnchor(12, 24);
				appliedTheme = theme;
			} catch (Exception e) {
				System.out.println(e);
			}
			return;
		case 6: // Classic
			try {
				image = Image.createImage("/classic.png");
				backgroundGrid = new TileMap(16, 12, image, 8, 8);
				image = Image.createImage("/explosion.png");
				explosion = new AnimatedSprite(image, 24, 24);
				explosion.setAnchor(12, 24);
				appliedTheme = theme;
			} catch (Exception e) {
				System.out.println(e);
			}
			return;
		}
	}

	/**
	 * Plays every explosion frame over the cell at index, placing the sprite at the cell centre;
	 * index 87 gives (60, 44). Each frame is repainted synchronously and held at least 90 ms, so
	 * the game thread blocks for the whole animation, while screen 3 and animating make paint()
	 * draw the explosion over the board.
	 */
	private void explodeAt(int index) {
		revealing = true;
		explosion.placeAt((index % 16) * 8 + 4, (index / 16) * 8 + 4);
		animating = true;
		screen = 3;
		for (int i = 0; i <= explosion.getFrameCount() - 1; i++) {
			refreshCursorBackground();
			refreshCursorSymbol();
			long start = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long end = System.currentTimeMillis();
			int elapsed = (int) (end - start);
			if (elapsed < 90) {
				try {
					Thread.sleep(90 - elapsed);
				} catch (InterruptedException ie) {
					System.out.println(ie.getMessage());
				}
			}
			explosion.nextFrame();
		}
		explosion.setFrame(5);
		animating = false;
	}

	// METHODS

	private void floodReveal() {
		// Reveals the open area around a 0 cell in waves, one breadth-first level per frame. Each
		// wave takes exactly the cells queued by the one before (j). Every covered or state-3
		// neighbour of a 0 cell is queued and set to -3 at once, so no cell is queued twice and
		// new cells fade in through refreshSymbols(). Numbered cells are revealed but not expanded,
		// and cells in state 2 are skipped. A mine never neighbours a 0 cell, so a flood never
		// reaches one.
		revealing = true;
		int queueCount = 0;
		busy = true;
		int j;
		// The start cell is already state 0 from update(), so it is expanded but not faded.
		enqueue(cursorIndex);
		queueCount++;
		while (queueCount >= 1) {
			 j = queueCount;
			for (int i = 0; i < j; i++) { // Secondary queue loop
				int index = dequeue();
				queueCount--;
				// Up
				if (index >= 16
						&& (cellState[index - 16] == 1 || cellState[index - 16] == 3)
						&& mines[index] == 0) {
					enqueue(index - 16);
					cellState[index - 16] = -3;
					queueCount++;
				}
				// Right
				if (index % 16 != 15 && (cellState[index + 1] == 1 || cellState[index + 1] == 3)
						&& mines[index] == 0) {
					enqueue(index + 1);
					cellState[index + 1] = -3;
					queueCount++;
				}
				// Down
				if (index < 176
						&& (cellState[index + 16] == 1 || cellState[index + 16] == 3)
						&& mines[index] == 0) {
					enqueue(index + 16);
					cellState[index + 16] = -3;
					queueCount++;
				}
				// Left
				if (index % 16 != 0 && (cellState[index - 1] == 1 || cellState[index - 1] == 3)
						&& mines[index] == 0) {
					enqueue(index - 1);
					cellState[index - 1] = -3;
					queueCount++;
				}
				// Up Left
				if (index >= 16 && index % 16 != 0
						&& (cellState[index - 17] == 1 || cellState[index - 17] == 3)
						&& mines[index] == 0) {
					enqueue(index - 17);
					cellState[index - 17] = -3;
					queueCount++;
				}
				// Up Right
				if (index >= 16 && index % 16 != 15
						&& (cellState[index - 15] == 1 || cellState[index - 15] == 3)
						&& mines[index] == 0) {
					enqueue(index - 15);
					cellState[index - 15] = -3;
					queueCount++;
				}
				// Down Right
				if (index < 176 && index % 16 != 15
						&& (cellState[index + 16 + 1] == 1 || cellState[index + 16 + 1] == 3)
						&& mines[index] == 0) {
					enqueue(index + 16 + 1);
					cellState[index + 16 + 1] = -3;
					queueCount++;
				}
				// Down Left
				if (index < 176 && index % 16 != 0
						&& (cellState[index + 16 - 1] == 1 || cellState[index + 16 - 1] == 3)
						&& mines[index] == 0) {
					enqueue(index + 16 - 1);
					cellState[index + 16 - 1] = -3;
					queueCount++;
				}
			}
			// One frame per wave, held at least 90 ms; busy stops run() from counting this time,
			// so it is added to elapsedMillis here.
			refreshBackgrounds();
			refreshSymbols();
			long start = System.currentTimeMillis();
			this.repaint();
			this.serviceRepaints();
			long end = System.currentTimeMillis();
			int elapsed = (int) (end - start);
			elapsedMillis += elapsed;
			if (elapsed < 90) {
				try {
					Thread.sleep(90 - elapsed);
					elapsedMillis += 90 - elapsed;
				} catch (InterruptedException ie) {
					System.out.println(ie.getMessage());
				}
			}
		}
		// Extra frames so the last revealed cells finish fading in
		for (j = 0; j <= 2; j++) {
			// The last wave's cells were set to -3 and refreshSymbols() raises them one step per
			// call, so three more frames bring them to 0.
			refreshBackgrounds();
			refreshSymbols();
			long start = System.currentTimeMillis();
			this.repaint();
			this.serviceRepaints();
			long end = System.currentTimeMillis();
			int elapsed = (int) (end - start);
			elapsedMillis += elapsed;
			if (elapsed < 90) {
				try {
					Thread.sleep(90 - elapsed);
					elapsedMillis += 90 - elapsed;
				} catch (InterruptedException ie) {
					System.out.println(ie.getMessage());
				}
			}
		}
		revealing = false;
	}

	/**
	 * Writes at queueTail and wraps it to 0 after the last of the 150 slots; with dequeue() this
	 * makes a first-in, first-out ring.
	 */
	private void enqueue(int cell) {
		floodQueue[queueTail] = cell;
		queueTail = queueTail == floodQueue.length - 1 ? 0 : queueTail + 1;
	}

	private int dequeue() {
		int s = floodQueue[queueHead];
		queueHead = queueHead == floodQueue.length - 1 ? 0 : queueHead + 1;
		return s;
	}

	/**
	 * The board is won when all 192 cells are revealed (0) or marked in state 2, so a covered cell
	 * or one in state 3 blocks the win. Example: 26 mines all marked and the other 166 cells
	 * revealed make 192.
	 */
	private boolean isWon() {
		int count = 0;
		for (int i = 0; i < 192; i++) {
			if (cellState[i] == 0 || cellState[i] == 2) {
				count++;
			}
		}
		if (count == 192) {
			return true;
		}
		return false;
	}

	/**
	 * Ends the game on screen 3. A loss vibrates if vibration is on, plays the explosion at the
	 * cursor, then reveals every unmarked mine and turns each wrong mark into a revealed 12. A win
	 * saves elapsedSeconds as the new best when it beats the time for difficulty 1 to 3;
	 * difficulty 0 never records.
	 */
	private void finishGame(boolean won) {
		if (!won) { // Lose
			faceSprite.setFrame(2);
			if (vibrateOn) {
				try {
					// An IllegalStateException from DeviceControl is ignored, so a failed
					// vibration does not stop the game ending.
					DeviceControl.startVibra(50, 300);
				} catch (IllegalStateException ie) {
				}
			}
			explodeAt(cursorIndex);
			for (int i = 0; i < 192; i++) {
				if (mines[i] == 9) {
					if (cellState[i] != 2) {
						cellState[i] = 0;
					}
				} else {
					if (cellState[i] == 2) {
						mines[i] = 12;
						cellState[i] = 0;
					}
				}
			}
			refreshBackgrounds();
			refreshSymbols();
			repaint();
			serviceRepaints();
		} else { // Win
			faceSprite.setFrame(1);
			// Only a strictly faster time replaces the best; an equal time does not.
			if ((difficulty == 1 || difficulty == 2 || difficulty == 3)
					&& elapsedSeconds < bestTimes[difficulty]) {
				bestTimes[difficulty] = elapsedSeconds;
				saveRecords("minefieldrecords");
				newRecord = true;
			}
		}
		screen = 3;
	}

	/**
	 * Only clears the flag; run() exits after its current pass.
	 */
	public final void stop() {
		this.running = false;
	}

	// RECORDSTORE

	private void loadRecords(String name) {
		// Reads three ints from record 1, the best times for difficulties 1, 2 and 3. Opening with
		// create set to false fails when the store does not exist yet, and that or any read error
		// sets all three to 3600.
		RecordStore recstore = null;
		boolean readFailed = false;
		ByteArrayInputStream bin = null;
		DataInputStream din = null;
		byte[] data = null;
		try {
			recstore = RecordStore.openRecordStore(name, false);
			data = recstore.getRecord(1);
			bin = new ByteArrayInputStream(data);
			din = new DataInputStream(bin);
			bestTimes[1] = din.readInt();
			bestTimes[2] = din.readInt();
			bestTimes[3] = din.readInt();
		} catch (Exception e) {
			readFailed = true;
		} finally {
			try {
				if (recstore != null) {
					recstore.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (readFailed) { // Set default times
			bestTimes[1] = 3600;
			bestTimes[2] = 3600;
			bestTimes[3] = 3600;
		}
	}

	/**
	 * Writes the three best times as 12 bytes over record 1 of an existing store. A
	 * RecordStoreException there makes it open the store with create set to true and add the data
	 * as a new record, which in an empty store gets id 1, the id loadRecords() reads. The finally
	 * block closes the streams and the store on every path.
	 */
	private void saveRecords(String name) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		RecordStore recstore = null;
		try {
			dout.writeInt(bestTimes[1]);
			dout.writeInt(bestTimes[2]);
			dout.writeInt(bestTimes[3]);
		} catch (java.io.IOException e) {
			System.out.println(e.getMessage());
		}
		try {
			byte[] data = bout.toByteArray();
			recstore = RecordStore.openRecordStore(name, false);
			recstore.setRecord(1, data, 0, data.length);
		} catch (RecordStoreException e) {
			try {
				byte[] data = bout.toByteArray();
				recstore = RecordStore.openRecordStore(name, true);
				recstore.addRecord(data, 0, data.length);
			} catch (RecordStoreException e2) {
				e2.printStackTrace();
			}
		} finally {
			try {
				dout.close();
				bout.close();
				if (recstore != null) {
					recstore.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
