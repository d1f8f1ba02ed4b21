/*
 * Test helper: starts MinefieldMIDlet as the phone does, in MicroEmulator with no window (records
 * kept in memory), presses its keys and reads or sets the game's own fields.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final MinefieldMIDlet midlet;
    final MinefieldCanvas2 game;

    Phone() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "MinefieldMIDlet"});
        midlet = (MinefieldMIDlet) MIDletBridge.getCurrentMIDlet();
        game = (MinefieldCanvas2) field(MinefieldMIDlet.class, "game").get(midlet);
        await(() -> get("screen").equals(1));
    }

    /** Presses a key by its code and waits until the game thread has taken it. */
    void press(int keyCode) throws Exception {
        game.keyPressed(keyCode);
        await(() -> !(Boolean) get("pressedUp") && !(Boolean) get("pressedDown")
                && !(Boolean) get("pressedLeft") && !(Boolean) get("pressedRight")
                && !(Boolean) get("pressedFire"));
    }

    /** Presses the key of a game action, such as Canvas.FIRE. */
    void act(int gameAction) throws Exception {
        press(game.getKeyCode(gameAction));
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

    void set(String name, Object value) throws Exception {
        field(MinefieldCanvas2.class, name).set(game, value);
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
