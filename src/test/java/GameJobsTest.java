/*
 * One test a job of the game, each through MinefieldMIDlet started as the phone starts it and
 * driven by its keys; then the rules of the board that the jobs rest on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Each test drives the game only through key presses and reflective field reads through Phone. The
 * board is 16 columns by 12 rows, a cell's index is row * 16 + column, and a mines entry of 9
 * marks a mine.
 */
public class GameJobsTest {

    private Phone phone;

    /**
     * Each test gets a fresh MIDlet, and the Phone constructor returns only once the game reports
     * screen 1, the title.
     */
    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() {
        // Tests that replace phone stop the old one themselves, so only the last phone is left for
        // this call.
        phone.stop();
    }

    @Test
    public void startLoadsToTheTitleWithTheCursorOnNewGame() throws Exception {
        assertTrue(phone.game.isShown());
        assertEquals(31, phone.integer("loadProgress"));
        // Title entries are numbered from 1, and assertEntry also checks the cursor's y, which is
        // 60 for entry 1.
        assertEntry(1);
    }

    @Test
    public void titleMenuWrapsAndSkipsResumeWithNoGame() throws Exception {
        // With no game to resume, DOWN from entry 1 jumps over entry 2 to entry 3, and UP from
        // entry 1 wraps to the last entry, 6.
        phone.act(Canvas.DOWN);
        assertEntry(3);
        phone.act(Canvas.UP);
        assertEntry(1);
        phone.act(Canvas.UP);
        assertEntry(6);
        phone.act(Canvas.DOWN);
        assertEntry(1);
    }

    @Test
    public void newGameLaysTheSetMinesWithTheirCountsAroundTheStartCell() throws Exception {
        // FIRE on entry 1 starts a new game on screen 2, with the default 26 mines and the cursor
        // on start cell 87, which is row 5, column 7.
        phone.act(Canvas.FIRE);
        assertEquals(2, phone.integer("screen"));
        int[] mines = phone.ints("mines");
        assertEquals(26, mineCount(mines));
        assertNotEquals(9, mines[87]);
        // Every cell that holds no mine must already hold its neighbour count, as Phone.withCounts
        // works it out from the same board.
        assertArrayEquals(Phone.withCounts(mines), mines);
        assertEquals(87, phone.integer("cursorIndex"));
        assertEquals(1, phone.integer("appliedTheme"));
        // The mine counter's digit sprites are read only after the game has finished redrawing; 26
        // mines left shows as frames 0, 2 and 6.
        Phone.await(() -> !(Boolean) phone.get("needsRedraw"));
        assertEquals(26, phone.integer("minesLeft"));
        assertEquals(0, phone.frame("mineDigitHundreds"));
        assertEquals(2, phone.frame("mineDigitTens"));
        assertEquals(6, phone.frame("mineDigitOnes"));
    }

    @Test
    public void playMovesWithinTheBoardOpensCellsAndCyclesMarks() throws Exception {
        phone.act(Canvas.FIRE);
        // Mines fill column 10 in all twelve rows (10 + 16 * row) and every cell is covered again,
        // so the next FIRE at cell 87 floods columns 0 to 9 and the wall of mines stops it.
        phone.lay(10, 26, 42, 58, 74, 90, 106, 122, 138, 154, 170, 186);
        phone.act(Canvas.FIRE);
        // state is the game's own array, so later reads see each change without fetching it again.
        int[] state = phone.ints("cellState");
        for (int cell = 0; cell < 192; cell++) {
            assertEquals("cell " + cell, cell % 16 < 10 ? 0 : 1, state[cell]);
        }
        // Three steps right from column 7 land on cell 90, a mine. NUM1 cycles it from covered (1)
        // to flagged (2), which drops minesLeft to 25, and then to 3, which restores 26. Here the
        // left soft key takes it back to 1.
        phone.act(Canvas.RIGHT, 3);
        phone.press(Canvas.KEY_NUM1);
        assertEquals(2, state[90]);
        assertEquals(25, phone.integer("minesLeft"));
        phone.press(Canvas.KEY_NUM1);
        assertEquals(3, state[90]);
        assertEquals(26, phone.integer("minesLeft"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, state[90]);
        // Cell 91, to the right of the wall, touches three mines yet opens without ending the
        // game.
        phone.act(Canvas.RIGHT);
        phone.act(Canvas.FIRE);
        assertEquals(0, state[91]);
        assertEquals(2, phone.integer("screen"));
        // More presses are made than there are cells left (11 columns, 5 rows), so this checks
        // that the cursor stops at the edge. The cursor moves 8 pixels per cell, so corner cell
        // 191 at column 15, row 11 sits at 120, 88.
        phone.act(Canvas.LEFT, 16);
        phone.act(Canvas.UP, 6);
        assertCell(0, 0, 0);
        phone.act(Canvas.RIGHT, 16);
        phone.act(Canvas.DOWN, 12);
        assertCell(120, 88, 191);
    }

    @Test
    public void losingExplodesShowsTheMinesAndWrongMarksAndVibratesOnlyWhenOn() throws Exception {
        // DeviceControl.startVibra prints a line containing "vibra", so capturing System.out shows
        // whether the game asked to vibrate. The finally block restores the console for later
        // tests.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            phone.act(Canvas.FIRE);
            phone.lay(88, 150);
            // Cell 0 holds no mine but is flagged, a wrong mark, and cell 150 is a flagged mine.
            // Both are set before the cursor steps right onto the mine at 88.
            int[] state = phone.ints("cellState");
            state[0] = 2;
            state[150] = 2;
            phone.act(Canvas.RIGHT);
            phone.act(Canvas.FIRE);
            // A lost game goes to screen 3 with face frame 2, and the explosion sprite ends on
            // frame 5.
            assertEquals(3, phone.integer("screen"));
            assertEquals(2, phone.frame("faceSprite"));
            AnimatedSprite explosion = (AnimatedSprite) phone.get("explosion");
            assertEquals(5, explosion.frameIndex);
            assertEquals(56, explosion.x);
            assertEquals(20, explosion.y);
            // The mine that was hit is opened and the right flag stays. The wrongly flagged cell
            // is opened, and its mines entry becomes 12.
            assertEquals(0, state[88]);
            assertEquals(2, state[150]);
            assertEquals(0, state[0]);
            assertEquals(12, phone.ints("mines")[0]);
            assertTrue(out.toString().contains("vibra"));
            // The right soft key returns to the title on entry 1, and entry 2 stays skipped after
            // the loss.
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(1, phone.integer("screen"));
            assertEntry(1);
            out.reset();
            // Entry 3 opens settings on the mines row, and UP reaches the vibration row. There
            // RIGHT turns vibration off, so either direction toggles it, as the settings test also
            // shows.
            phone.act(Canvas.DOWN);
            phone.act(Canvas.FIRE);
            phone.act(Canvas.UP);
            phone.act(Canvas.RIGHT);
            assertFalse((Boolean) phone.get("vibrateOn"));
            // Three steps down reach the back entry, which returns to title entry 3. UP skips
            // entry 2 again, and FIRE starts a game that is lost the same way, this time with no
            // vibra line.
            phone.act(Canvas.DOWN, 3);
            phone.act(Canvas.FIRE);
            phone.act(Canvas.UP);
            phone.act(Canvas.FIRE);
            phone.lay(88);
            phone.act(Canvas.RIGHT);
            phone.act(Canvas.FIRE);
            assertEquals(3, phone.integer("screen"));
            assertFalse(out.toString().contains("vibra"));
        } finally {
            System.setOut(console);
        }
    }

    @Test
    public void openingTheLastCellsWithAFloodWinsAndSavesTheFasterTime() throws Exception {
        // With one mine, flagged in cell 0, every other cell is joined to the start cell through
        // cells that count zero, so one FIRE opens all of them and wins.
        phone.act(Canvas.FIRE);
        phone.lay(0);
        phone.ints("cellState")[0] = 2;
        phone.act(Canvas.FIRE);
        // A won game also goes to screen 3, but with face frame 1.
        assertEquals(3, phone.integer("screen"));
        assertEquals(1, phone.frame("faceSprite"));
        // The new time lands in slot 2, the default difficulty, and slots with no time hold 3600.
        // The record store keeps only slots 1 to 3.
        int seconds = phone.ints("bestTimes")[2];
        assertTrue(seconds < 3600 && seconds <= phone.integer("elapsedSeconds"));
        assertArrayEquals(new int[] {0, 3600, seconds, 3600}, phone.ints("bestTimes"));
        assertArrayEquals(new int[] {3600, seconds, 3600}, Phone.storedTimes());
    }

    @Test
    public void timerCountsOnlyWhileTheGameIsOnScreen() throws Exception {
        phone.act(Canvas.FIRE);
        // The ones digit reaching frame 1 shows that one second has been counted while the higher
        // digits are still 0.
        Phone.await(() -> phone.frame("timerDigitOnes") == 1);
        assertEquals(0, phone.frame("timerDigitTens"));
        assertEquals(0, phone.frame("timerDigitMinutesOnes"));
        phone.press(Phone.RIGHT_SOFT);
        // The first sleep lets the game thread finish returning to the title before the paused
        // value is read. 300 ms later that value must be unchanged.
        Thread.sleep(100);
        int paused = phone.integer("elapsedMillis");
        Thread.sleep(300);
        assertEquals(paused, phone.integer("elapsedMillis"));
    }

    @Test
    public void resumeBringsBackTheSameBoardCursorAndTime() throws Exception {
        phone.act(Canvas.FIRE);
        // Moving right to cell 88 puts the cursor somewhere other than the start cell. The board
        // is copied because the live array could change.
        phone.act(Canvas.RIGHT);
        int[] mines = phone.ints("mines").clone();
        phone.press(Phone.RIGHT_SOFT);
        // With a game paused, the title offers entry 2 and puts the cursor there.
        assertEntry(2);
        int paused = phone.integer("elapsedMillis");
        phone.act(Canvas.FIRE);
        assertEquals(2, phone.integer("screen"));
        assertCell(64, 40, 88);
        assertArrayEquals(mines, phone.ints("mines"));
        // On resume the time only has to stay the same or grow at first, and then it must keep
        // counting.
        assertTrue(phone.integer("elapsedMillis") >= paused);
        Phone.await(() -> phone.integer("elapsedMillis") > paused);
    }

    @Test
    public void settingsSetVibrationMinesAndThemeAndGoBack() throws Exception {
        // Settings open on screen 4 with the cursor on row 2, the mine count.
        phone.act(Canvas.DOWN);
        phone.act(Canvas.FIRE);
        assertEquals(4, phone.integer("screen"));
        assertEquals(59, ((AnimatedSprite) phone.get("slideMenu")).x);
        assertEquals(2, phone.integer("cursorIndex"));
        phone.act(Canvas.UP);
        phone.act(Canvas.LEFT);
        assertFalse((Boolean) phone.get("vibrateOn"));
        phone.act(Canvas.RIGHT);
        assertTrue((Boolean) phone.get("vibrateOn"));
        phone.act(Canvas.DOWN);
        phone.act(Canvas.LEFT);
        // The count steps by one. The counts 19, 26 and 33 match difficulties 1 to 3, and any
        // other count gives difficulty 0. Worked through: 26 - 1 = 25 (0), 25 - 6 = 19 (1), 19 +
        // 14 = 33 (3), 33 - 7 = 26 (2).
        assertMines(25, 0);
        phone.act(Canvas.LEFT, 6);
        assertMines(19, 1);
        phone.act(Canvas.RIGHT, 14);
        assertMines(33, 3);
        phone.act(Canvas.LEFT, 7);
        assertMines(26, 2);
        // Eighteen steps down from 26 would pass 9 but stop there, and 137 steps up from 9 stop at
        // 145 after 136 of them, so the range is 9 to 145.
        phone.act(Canvas.LEFT, 18);
        assertMines(9, 0);
        phone.act(Canvas.RIGHT, 137);
        assertMines(145, 0);
        phone.act(Canvas.DOWN);
        // The theme steps down from 1 to 0, wraps from 0 to 6, and steps up from 6 back to 0.
        phone.act(Canvas.LEFT);
        assertEquals(0, phone.integer("theme"));
        phone.act(Canvas.LEFT);
        assertEquals(6, phone.integer("theme"));
        phone.act(Canvas.RIGHT);
        assertEquals(0, phone.integer("theme"));
        phone.act(Canvas.DOWN);
        // The back entry returns to title entry 3.
        phone.act(Canvas.FIRE);
        assertEquals(1, phone.integer("screen"));
        assertEntry(3);
        phone.act(Canvas.UP);
        phone.act(Canvas.FIRE);
        // The new game uses all 145 mines. The theme setting stays 0, while the theme actually
        // applied is between 1 and 5.
        assertEquals(145, mineCount(phone.ints("mines")));
        assertEquals(0, phone.integer("theme"));
        int applied = phone.integer("appliedTheme");
        assertTrue(applied >= 1 && applied <= 5);
    }

    @Test
    public void highScoresShowTheTimesReadAtStartAndResetThem() throws Exception {
        // Records must outlive a restart, so the default in-memory phone gives way to one whose
        // records are kept in files.
        phone.stop();
        phone = new Phone("--rms", "file");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream times = new DataOutputStream(bytes);
        times.writeInt(61);
        times.writeInt(754);
        times.writeInt(3599);
        // Three best times are written as ints into record 1, which is added when the store is
        // empty and replaced when a record exists. The MIDlet then restarts so that it reads them
        // at start.
        RecordStore store = RecordStore.openRecordStore("minefieldrecords", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(bytes.toByteArray(), 0, 12);
        } else {
            store.setRecord(1, bytes.toByteArray(), 0, 12);
        }
        store.closeRecordStore();
        phone.stop();
        phone = new Phone("--rms", "file");
        // Entry 4 opens the high scores on screen 5.
        phone.act(Canvas.DOWN, 2);
        phone.act(Canvas.FIRE);
        assertEquals(5, phone.integer("screen"));
        Phone.await(() -> !(Boolean) phone.get("needsRedraw"));
        // Each row shows minutes and seconds as tiles, each digit plus 1, with tile 11 between
        // them. So 61 s is 01:01, giving 1, 2, 11, 1, 2; likewise 754 s is 12:34 and 3599 s is
        // 59:59.
        assertArrayEquals(new int[] {1, 2, 11, 1, 2}, row("recordGridOne"));
        assertArrayEquals(new int[] {2, 3, 11, 4, 5}, row("recordGridTwo"));
        assertArrayEquals(new int[] {6, 10, 11, 6, 10}, row("recordGridThree"));
        // The right soft key toggles the reset prompt, so the prompt is hidden after two presses
        // and shown after the third.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) phone.get("showingConfirm"));
        phone.press(Phone.RIGHT_SOFT);
        assertTrue((Boolean) phone.get("showingConfirm"));
        // FIRE goes straight to keyPressed with a fixed wait rather than through press, and it
        // must not leave the screen while the prompt is up.
        phone.game.keyPressed(phone.game.getKeyCode(Canvas.FIRE));
        Thread.sleep(200);
        assertEquals(5, phone.integer("screen"));
        // The left soft key confirms: the prompt closes and every stored time becomes 3600, which
        // shows as 60:00, tiles 7, 1, 11, 1, 1.
        phone.press(Phone.LEFT_SOFT);
        assertFalse((Boolean) phone.get("showingConfirm"));
        assertArrayEquals(new int[] {3600, 3600, 3600}, Phone.storedTimes());
        Phone.await(() -> !(Boolean) phone.get("needsRedraw"));
        assertArrayEquals(new int[] {7, 1, 11, 1, 1}, row("recordGridTwo"));
        phone.act(Canvas.FIRE);
        assertEquals(1, phone.integer("screen"));
        assertEntry(4);
    }

    @Test
    public void instructionsStepThroughFourPagesWrappingAndGoBack() throws Exception {
        // Entry 5 opens the instructions on screen 6 at page 1, and pages 1 to 4 wrap both ways.
        phone.act(Canvas.DOWN, 3);
        phone.act(Canvas.FIRE);
        assertEquals(6, phone.integer("screen"));
        assertEquals(1, phone.integer("instructionPage"));
        phone.act(Canvas.LEFT);
        assertEquals(4, phone.integer("instructionPage"));
        phone.act(Canvas.RIGHT);
        assertEquals(1, phone.integer("instructionPage"));
        phone.act(Canvas.RIGHT, 2);
        assertEquals(3, phone.integer("instructionPage"));
        phone.act(Canvas.LEFT);
        assertEquals(2, phone.integer("instructionPage"));
        // FIRE returns to title entry 5.
        phone.act(Canvas.FIRE);
        assertEquals(1, phone.integer("screen"));
        assertEntry(5);
    }

    @Test
    public void exitEntryAndExitCommandStopTheThreadAndEndTheMidlet() throws Exception {
        // UP from entry 1 wraps to entry 6, the exit entry.
        phone.act(Canvas.UP);
        phone.act(Canvas.FIRE);
        assertEnded();
        // A second MIDlet is started and ended with a new EXIT-type command sent to commandAction
        // along with the canvas. This is the phone that @After then stops.
        phone = new Phone();
        phone.midlet.commandAction(new Command("Exit", Command.EXIT, 1), phone.game);
        assertEnded();
    }

    @Test
    public void minesFallOnEveryCellButTheStartCell() throws Exception {
        // placeMines is private, so it is called by reflection on the game at the title screen. It
        // fills the live mines array, which is cleared before each of the 300 boards.
        Method placeMines = MinefieldCanvas2.class.getDeclaredMethod("placeMines");
        placeMines.setAccessible(true);
        int[] mines = phone.ints("mines");
        int[] hits = new int[192];
        for (int board = 0; board < 300; board++) {
            Arrays.fill(mines, 0);
            placeMines.invoke(phone.game);
            assertEquals(26, mineCount(mines));
            for (int cell = 0; cell < 192; cell++) {
                hits[cell] += mines[cell] == 9 ? 1 : 0;
            }
        }
        // Across all boards the start cell, 87, is never mined, while the last cell, 191, is mined
        // at least once.
        assertEquals(0, hits[87]);
        assertTrue(hits[191] > 0);
    }

    private void assertEntry(int entry) throws Exception {
        assertEquals(entry, phone.integer("cursorIndex"));
        // Title entries sit 9 pixels apart starting from y 60, so entry 6 is at 105.
        assertEquals(60 + 9 * (entry - 1), phone.integer("cursorY"));
    }

    /**
     * On the board, the cursor's pixel position is 8 times its column and row.
     */
    private void assertCell(int x, int y, int cell) throws Exception {
        assertEquals(x, phone.integer("cursorX"));
        assertEquals(y, phone.integer("cursorY"));
        assertEquals(cell, phone.integer("cursorIndex"));
    }

    private void assertMines(int count, int difficulty) throws Exception {
        assertEquals(count, phone.integer("mineCount"));
        assertEquals(difficulty, phone.integer("difficulty"));
    }

    private void assertEnded() throws Exception {
        // Ended means the game's running flag has dropped and the emulator no longer reports this
        // MIDlet as current.
        Phone.await(() -> !(Boolean) phone.get("running"));
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    private int[] row(String grid) throws Exception {
        // A TileMap's cells are indexed by column, then row. This reads the five cells of row 0,
        // which show one time as mm:ss.
        int[][] cells = ((TileMap) phone.get(grid)).cells;
        int[] row = new int[5];
        for (int i = 0; i < 5; i++) {
            row[i] = cells[i][0];
        }
        return row;
    }

    private static int mineCount(int[] mines) {
        int count = 0;
        for (int cell : mines) {
            // Counts the cells that hold 9, the mine value.
            count += cell == 9 ? 1 : 0;
        }
        return count;
    }
}
