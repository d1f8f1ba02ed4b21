/*
 * One test a job of the game, each through MinefieldMIDlet started as the phone starts it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameJobsTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void startLoadsToTheTitleWithTheCursorOnNewGame() throws Exception {
        assertTrue(phone.game.isShown());
        assertEquals(31, phone.integer("loadProgress"));
        assertEquals(1, phone.integer("cursorIndex"));
        assertEquals(60, phone.integer("cursorY"));
    }
}
