/*
 * Starts the game with a list of settings and checks that each one reaches the canvas: soft-key
 * codes, the production offset, the splash colour, font spacing and colours, and WAV music with
 * soft-key labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Game.start("memory", "LSK1: -21", "RSK1: -22", "PRODY: 9", "PRODMAX: 4", "ProvColor: 3355443",
                "ALTFONT: 1", "OVERLAY: 1", "SMTYPE: 1", "SMLEVEL: 50");
    }

    @Test
    public void softKeysAndProductionComeFromSettings() {
        // The soft-key codes -21 and -22 from the settings map to 10 and 11.
        assertEquals(10, canvas.mapKey(-21));
        assertEquals(11, canvas.mapKey(-22));
        assertEquals(4, canvas.prodY);
    }

    @Test
    public void splashFadesToTheSetColour() {
        byte state = canvas.gameState;
        canvas.setState((byte) -2);
        // 3355443 is 0x333333, so every one of the 76,800 pixels shows the set colour.
        assertEquals(240 * 320, Game.count(canvas, 0x333333, 0, 0, 240, 320));
        // Restores the state so that other tests are not affected.
        canvas.setState(state);
    }

    @Test
    public void alternateFontsAreTightenedAndRecoloured() {
        // The spacing depends on whether font 0 is taller than 18 pixels.
        int spacing = FontTable.fonts[0].height() > 18 ? -7 : -5;
        int[] colors = { 12845055, 16766251, 51677, 16766251 };
        for (int i = 0; i < 4; i++) {
            assertEquals(spacing, FontTable.fonts[i].spacing);
            assertEquals(colors[i], FontTable.fonts[i].color);
        }
    }

    @Test
    public void menuShowsSoftKeyLabelsAndPlaysTheWav() throws Exception {
        Game.toMenu(canvas, -21);
        Game.waitUntil(() -> Game.playing(canvas));
        assertEquals("audio/x-wav", Game.music(canvas).players[0].getContentType());
        int height = FontTable.fonts[2].height();
        // 51677 is font 2's colour, and both bottom corners, 60 pixels wide, must show label text.
        assertTrue(Game.count(canvas, 51677, 0, 320 - height, 60, height) > 0);
        assertTrue(Game.count(canvas, 51677, 180, 320 - height, 60, height) > 0);
    }
}
