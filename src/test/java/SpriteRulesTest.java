/*
 * The rules of AnimatedSprite and TileMap that the game draws with, on images made in
 * MicroEmulator (started once for them).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tests draw on one 48 by 32 sheet holding six 16 by 16 cells, in three columns and two rows.
 * Each cell is a single colour, so reading one pixel tells which cell a frame or tile came from.
 */
public class SpriteRulesTest {

    /** The colours of the six 16 by 16 cells of the sheet, row by row. */
    private static final int[] COLOURS = {0x110000, 0x220000, 0x330000, 0x440000, 0x550000, 0x660000};

    private static Phone phone;
    private static Image sheet;

    @BeforeClass
    public static void start() throws Exception {
        // Phone is started only so that images can be made in the emulator. Cell i is filled at (i
        // % 3 * 16, i / 3 * 16), so cell 4 sits at 16, 16.
        phone = new Phone();
        sheet = Image.createImage(48, 32);
        Graphics g = sheet.getGraphics();
        for (int i = 0; i < 6; i++) {
            g.setColor(COLOURS[i]);
            g.fillRect(i % 3 * 16, i / 3 * 16, 16, 16);
        }
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    @Test
    public void framesAndTilesAreCutRowByRowWithTileIdsFromOne() {
        AnimatedSprite sprite = new AnimatedSprite(sheet, 16, 16);
        TileMap map = new TileMap(1, 1, sheet, 16, 16);
        assertEquals(6, sprite.getFrameCount());
        assertNull(map.tileImages[0]);
        for (int i = 0; i < 6; i++) {
            // Frame i is checked at its bottom-right pixel, which shows the whole cell was cut.
            // Tile ids start at 1, so tile i + 1 matches frame i.
            assertEquals(COLOURS[i], colour(sprite.frames[i], 15, 15));
            assertEquals(COLOURS[i], colour(map.tileImages[i + 1], 0, 0));
        }
    }

    @Test
    public void sizesThatDoNotDivideTheSheetOrAreBelowOneThrow() {
        // 48 / 15 and 32 / 12 leave a remainder, and 0 is below one. A map with no columns is
        // rejected as well.
        int[][] sizes = {{15, 16}, {16, 12}, {0, 16}};
        for (int[] size : sizes) {
            try {
                new AnimatedSprite(sheet, size[0], size[1]);
                fail("sprite " + size[0] + "x" + size[1]);
            } catch (IllegalArgumentException expected) {
            }
            try {
                new TileMap(1, 1, sheet, size[0], size[1]);
                fail("tiles " + size[0] + "x" + size[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            new TileMap(0, 1, sheet, 16, 16);
            fail("a map without columns");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void setFrameOutsideTheSequenceThrowsAndKeepsTheFrameAndNextFrameWraps() {
        AnimatedSprite sprite = new AnimatedSprite(sheet, 16, 16);
        // Frame 5 is the last of six frames. The rejected 6 leaves frame 5 in place, and nextFrame
        // then wraps to 0.
        sprite.setFrame(5);
        try {
            sprite.setFrame(6);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        assertEquals(5, sprite.frameIndex);
        sprite.nextFrame();
        assertEquals(0, sprite.frameIndex);
    }

    @Test
    public void placeAtPutsTheAnchorOnThePoint() {
        AnimatedSprite sprite = new AnimatedSprite(sheet, 16, 16);
        sprite.setAnchor(8, 8);
        // The sprite's top-left is the point minus the anchor: 20 - 8 = 12 and 30 - 8 = 22.
        sprite.placeAt(20, 30);
        assertEquals(12, sprite.x);
        assertEquals(22, sprite.y);
    }

    @Test
    public void tileMapPaintsOnlyTheCellsUnderTheClipAndSkipsZero() {
        // At x 16 the map's three cells start at 16, 32 and 48. Cell 2 stays 0 and is never
        // painted, so blue still shows there.
        TileMap map = new TileMap(3, 1, sheet, 16, 16);
        map.setPosition(16, 0);
        map.setCell(0, 0, 1);
        map.setCell(1, 0, 2);
        Image screen = Image.createImage(96, 32);
        Graphics g = screen.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 96, 32);
        map.paint(g);
        // After the first paint the clip starts at x 32. The second paint therefore changes cell 1
        // to tile 4 (COLOURS[3]) and leaves cell 0 showing tile 1.
        g.setClip(32, 0, 64, 16);
        map.setCell(0, 0, 3);
        map.setCell(1, 0, 4);
        map.paint(g);
        assertEquals(COLOURS[0], colour(screen, 16, 0));
        assertEquals(COLOURS[3], colour(screen, 32, 0));
        assertEquals(0x0000ff, colour(screen, 48, 0));
    }

    private static int colour(Image image, int x, int y) {
        int[] rgb = new int[1];
        // The alpha byte is masked off so that colours compare as plain RGB.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
