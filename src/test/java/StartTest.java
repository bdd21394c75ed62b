/*
 * Starts the game once and checks what start-up prepares: the sound question, the key mapping and
 * latching of pending keys, registerHash, font spacing, and the loaded data tables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Game.start("memory");
    }

    @Test
    public void startShowsTheSoundQuestion() {
        assertSame(canvas, canvas.midlet.display.getCurrent());
        // Menu 27 is the sound question.
        assertEquals(27, canvas.screen.currentMenu);
        assertEquals("-99857", Platform.getProperty(new String(Screen.markerKeyName)));
        // Frame image 2 is loaded at start-up.
        assertNotNull(canvas.frameImages[2]);
    }

    @Test
    public void keysMapAndLatch() throws Exception {
        assertEquals(7, canvas.mapKey(Canvas.KEY_NUM7));
        assertEquals(0, canvas.mapKey(Canvas.KEY_NUM0));
        int[] actions = { Canvas.FIRE, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT };
        int[] keys = { 5, 2, 8, 4, 6 };
        for (int i = 0; i < actions.length; i++) {
            // Each game action maps to its keypad digit, so FIRE gives 5.
            assertEquals(keys[i], canvas.mapKey(canvas.getKeyCode(actions[i])));
        }
        // Without settings, the soft keys are -6 and -7.
        assertEquals(10, canvas.mapKey(-6));
        assertEquals(11, canvas.mapKey(-7));
        // An unmapped key gives -1.
        assertEquals(-1, canvas.mapKey('x'));
        // A movement key goes on release once a frame has seen it; key 1 stays until used.
        canvas.keyPressed(Canvas.KEY_NUM4);
        // Waiting for holdFrames shows that a frame has seen the held key.
        Game.waitUntil(() -> canvas.holdFrames > 0);
        // An unmapped press does not replace pending key 4.
        canvas.keyPressed('x');
        assertEquals(4, canvas.pendingKey);
        canvas.keyReleased(Canvas.KEY_NUM4);
        assertEquals(-1, canvas.pendingKey);
        canvas.keyPressed(Canvas.KEY_NUM1);
        Game.waitUntil(() -> canvas.holdFrames > 0);
        canvas.keyReleased(Canvas.KEY_NUM1);
        assertEquals(1, canvas.pendingKey);
        // Clears the latched key so the shared canvas starts clean.
        canvas.pendingKey = -1;
    }

    @Test
    public void registerHashSharesTheFirstValue() {
        try {
            // An empty table has no first value, so the call fails with a RuntimeException whose
            // message names NoSuchElementException.
            GameCanvas.registerHash(new Hashtable());
            fail();
        }
        catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("java.util.NoSuchElementException"));
        }
        Hashtable table = new Hashtable();
        table.put("k", "v");
        // The first value "v" becomes a key that holds a Long, and each further call adds 1 to it.
        GameCanvas.registerHash(table);
        long first = ((Long) table.get("v")).longValue();
        GameCanvas.registerHash(table);
        assertEquals(first + 1, ((Long) table.get("v")).longValue());
    }

    @Test
    public void fontsZeroAndOneAreTightened() {
        // The spacing of fonts 0 and 1 is -1 when font 0 is taller than 18 pixels and -3
        // otherwise, and font 2 keeps 0.
        int spacing = FontTable.fonts[0].height() > 18 ? -1 : -3;
        assertEquals(spacing, FontTable.fonts[0].spacing);
        assertEquals(spacing, FontTable.fonts[1].spacing);
        assertEquals(0, FontTable.fonts[2].spacing);
    }

    @Test
    public void dataTablesLoad() throws Exception {
        assertEquals("OK", FontTable.texts[3][2]);
        assertEquals(1, canvas.glyphOffsets[1]);
        // Offsets add up: entry 141 lies 43 plus 42 past entry 139.
        assertEquals(canvas.glyphOffsets[139] + 43 + 42, canvas.glyphOffsets[141]);
        assertEquals(1, canvas.animFrames.length);
    }
}
