/*
 * Test helper: starts MinefieldMIDlet as the phone does, in MicroEmulator with no window (records
 * kept in memory unless other arguments are given), presses its keys and reads or sets the game's
 * own fields.
 */
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final MinefieldMIDlet midlet;
    final MinefieldCanvas2 game;

    /** Starts the MIDlet with MicroEmulator's extra arguments, such as "--rms", "file". */
    Phone(String... emulatorArgs) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList(emulatorArgs));
        args.addAll(Arrays.asList("--appclassloader", "system", "MinefieldMIDlet"));
        Headless.main(args.toArray(new String[0]));
        midlet = (MinefieldMIDlet) MIDletBridge.getCurrentMIDlet();
        game = (MinefieldCanvas2) field(MinefieldMIDlet.class, "game").get(midlet);
        await(() -> integer("screen") == 1);
    }

    /** Presses a key by its code and waits until the game thread has taken it. */
    void press(int keyCode) throws Exception {
        game.keyPressed(keyCode);
        await(() -> !(Boolean) get("pressedUp") && !(Boolean) get("pressedDown")
                && !(Boolean) get("pressedLeft") && !(Boolean) get("pressedRight")
                && !(Boolean) get("pressedFire"));
    }

    /** Presses the key of a game action, such as Canvas.FIRE, the given number of times. */
    void act(int gameAction, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(game.getKeyCode(gameAction));
        }
    }

    void act(int gameAction) throws Exception {
        act(gameAction, 1);
    }

    /** Lays a known board over the one in play: mines on the given cells, every cell covered. */
    void lay(int... mineCells) throws Exception {
        int[] mines = ints("mines");
        Arrays.fill(mines, 0);
        for (int cell : mineCells) {
            mines[cell] = 9;
        }
        System.arraycopy(withCounts(mines), 0, mines, 0, 192);
        Arrays.fill(ints("cellState"), 1);
    }

    /** A copy of a board with each cell that is no mine set to its number of neighbouring mines. */
    static int[] withCounts(int[] mines) {
        int[] counted = mines.clone();
        for (int cell = 0; cell < 192; cell++) {
            if (mines[cell] == 9) {
                continue;
            }
            counted[cell] = 0;
            for (int row = cell / 16 - 1; row <= cell / 16 + 1; row++) {
                for (int column = cell % 16 - 1; column <= cell % 16 + 1; column++) {
                    if (row >= 0 && row < 12 && column >= 0 && column < 16
                            && mines[row * 16 + column] == 9) {
                        counted[cell]++;
                    }
                }
            }
        }
        return counted;
    }

    Object get(String name) throws Exception {
        return field(MinefieldCanvas2.class, name).get(game);
    }

    int integer(String name) throws Exception {
        return (Integer) get(name);
    }

    int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    /** The frame an AnimatedSprite field of the game shows. */
    int frame(String sprite) throws Exception {
        return ((AnimatedSprite) get(sprite)).frameIndex;
    }

    /** The three best times in record 1 of the record store minefieldrecords. */
    static int[] storedTimes() throws Exception {
        RecordStore store = RecordStore.openRecordStore("minefieldrecords", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        return new int[] {in.readInt(), in.readInt(), in.readInt()};
    }

    void stop() {
        midlet.destroyApp(true);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
