/*
 * Drives the main menu in the headless emulator with an in-memory store: after the sound question
 * it checks the loading results and the sprites, turning music off and on, hiding and showing the
 * canvas, and entering or cancelling a name. The tests share one canvas, so each one starts by
 * waiting for the music and resetting the selection to Play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    static GameCanvas canvas;

    // The OK command answers the sound question as the left soft key: sound on.
    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Game.start("memory");
        canvas.commandAction(GameCanvas.okCommand, canvas);
        Game.waitUntil(() -> canvas.gameState == 3);
        Game.waitUntil(() -> canvas.gameState == 0 && !canvas.firstRun);
    }

    // After the text box the canvas settles (its music starts again) before it takes keys.
    @Before
    public void firstItem() throws Exception {
        Game.waitUntil(() -> Game.playing(canvas));
        Thread.sleep(100);
        // Resets the selection to item 0, so each test counts its presses of 8 from Play.
        canvas.screen.finishLoading();
    }

    @Test
    public void soundQuestionLeadsThroughLoadingToTheMenu() throws Exception {
        assertEquals(0, canvas.screen.currentMenu);
        // 33 is the value at which the loading bar is full.
        assertEquals(33, Screen.loadProgress);
        // 20 level bytes make two prefilled rows.
        assertEquals(20, canvas.levelLength);
        assertFalse(GameCanvas.showLogo);
        int[] pixel = new int[1];
        for (int i = 0; i < 4; i++) {
            canvas.sprites[0][i].getRGB(pixel, 0, 1, 5, 5, 1, 1);
            // The alpha byte at pixel (5, 5) of each of the four block sprites must be 0xE0.
            assertEquals(0xE0, pixel[0] >>> 24);
        }
        Game.waitUntil(() -> Game.playing(canvas));
        assertEquals("audio/midi", Game.music(canvas).players[0].getContentType());
    }

    @Test
    public void soundItemStopsAndRestartsTheMusic() throws Exception {
        // One press of 8 selects Sound; 5 turns it off and the player is gone, and 5 again brings
        // it back.
        Game.use(canvas, Canvas.KEY_NUM8);
        Game.use(canvas, Canvas.KEY_NUM5);
        Game.waitUntil(() -> Game.music(canvas) == null);
        assertFalse(SoundPlayer.enabled);
        Game.use(canvas, Canvas.KEY_NUM5);
        Game.waitUntil(() -> Game.playing(canvas));
        assertTrue(SoundPlayer.enabled);
    }

    @Test
    public void hideStopsTheMusicAndShowStartsIt() throws Exception {
        canvas.hideNotify();
        // Hiding drops the player and any pending key.
        assertNull(Game.music(canvas));
        assertEquals(-1, canvas.pendingKey);
        canvas.showNotify();
        Game.waitUntil(() -> Game.playing(canvas));
        // Showing restarts the music without leaving the menu.
        assertEquals(0, canvas.gameState);
    }

    @Test
    public void nameItemAsksForTheName() throws Exception {
        String key = GameLogic.keyNames[0];
        // Two presses of 8 select Name.
        Game.use(canvas, Canvas.KEY_NUM8);
        Game.use(canvas, Canvas.KEY_NUM8);
        TextBox box = openTextBox();
        Command ok = (Command) Game.field(canvas, "inputOkCommand");
        box.setString("   ");
        canvas.commandAction(ok, box);
        Thread.sleep(200);
        // A blank entry is refused: the canvas stays in state -2.
        assertEquals(-2, canvas.gameState);
        box.setString("  Ann ");
        canvas.commandAction(ok, box);
        Game.waitUntil(() -> canvas.gameState == 0);
        // The name is stored trimmed.
        assertEquals("Ann", Platform.getProperty(key));
        box = openTextBox();
        box.setString("Bob");
        canvas.commandAction((Command) Game.field(canvas, "inputCancelCommand"), box);
        Game.waitUntil(() -> canvas.gameState == 0);
        // Cancel keeps the earlier name.
        assertEquals("Ann", Platform.getProperty(key));
    }

    // Keys are dropped while the canvas settles after the text box, so 5 is pressed until it opens.
    private static TextBox openTextBox() throws Exception {
        // Gives up after 30 tries, about 15 seconds; the cast then fails if no box has opened.
        for (int i = 0; i < 30 && !(canvas.midlet.display.getCurrent() instanceof TextBox); i++) {
            Game.press(canvas, Canvas.KEY_NUM5);
            Thread.sleep(500);
        }
        return (TextBox) canvas.midlet.display.getCurrent();
    }
}
