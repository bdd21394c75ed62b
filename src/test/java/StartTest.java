import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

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
    public void startShowsTheSoundQuestion() throws Exception {
        Game.waitUntil(() -> canvas.gameState == 0);
        assertSame(canvas, canvas.midlet.display.getCurrent());
        assertEquals(27, canvas.screen.currentMenu);
        assertEquals("-99857", Platform.getProperty(new String(Screen.markerKeyName)));
        assertNotNull(canvas.frameImages[1]);
        assertNotNull(FontTable.fonts[3]);
    }
}
