/*
 * Checks the exit path with EXITDELAY set: choosing Exit ends the MIDlet after at least three
 * seconds and without music, and the file record store keeps a stored name across a restart and
 * loads it only under the tag it was saved with.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    static final String[] SETTINGS = { "EXITDELAY: 1", "ORIENT: 2" };
    static GameCanvas canvas;

    // The file record store lives under user.home.
    @BeforeClass
    public static void startGame() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        canvas = Game.start("file", SETTINGS);
    }

    @Test
    public void wrongOrientationPaintsBlack() {
        // With these settings every pixel of the 240 by 320 screen is expected to be black.
        assertEquals(240 * 320, Game.count(canvas, 0, 0, 0, 240, 320));
    }

    @Test
    public void exitEndsTheGameAndTheStoreKeepsItsValues() throws Exception {
        Game.toMenu(canvas, -6);
        String key = GameLogic.keyNames[0];
        Platform.putProperty(key, "Ann");
        // Three presses of 8 move the selection from Play at 0 to Exit at 3.
        for (int i = 0; i < 3; i++) {
            Game.use(canvas, Canvas.KEY_NUM8);
        }
        long start = System.currentTimeMillis();
        Game.use(canvas, Canvas.KEY_NUM5);
        Game.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertNull(Game.music(canvas));
        canvas = Game.start("file", SETTINGS);
        assertEquals("Ann", Platform.getProperty(key));
        // A record saved under another tag loads nothing.
        Platform.initStore("/sn8p", false, "XX");
        assertNull(Platform.getProperty(key));
        // Reopening with tag SO brings the value back, so the game saved it under that tag.
        Platform.initStore("/sn8p", false, "SO");
        assertEquals("Ann", Platform.getProperty(key));
    }
}
