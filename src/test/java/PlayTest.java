/*
 * Plays whole games on one shared canvas that is started once in memory mode with sound turned
 * off. Before each test a new game begins from the menu, and each test ends by dropping blocks
 * until the game is over, so the next setup finds a game-over screen. Keys go in through Game.use,
 * and Game.waitUntil polls for the result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    /**
     * Shared by all tests, so each test must leave the game in state 2 or 0 for the next setup.
     */
    static GameCanvas canvas;
    static GameLogic logic;

    // The cancel command answers the sound question as the right soft key: sound off.
    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Game.start("memory");
        canvas.commandAction(GameCanvas.cancelCommand, canvas);
        // State 0 with firstRun cleared means the sound question is answered and the menu is
        // showing.
        Game.waitUntil(() -> canvas.gameState == 0 && !canvas.firstRun);
        logic = canvas.logic;
    }

    // Each test plays a new game from the menu's first item.
    @Before
    public void play() throws Exception {
        // State 2 is the game-over screen, and its first key 5 leads back to the menu.
        if (canvas.gameState == 2) {
            Game.use(canvas, Canvas.KEY_NUM5);
        }
        Game.use(canvas, Canvas.KEY_NUM5);
        Game.waitUntil(() -> canvas.gameState == 1);
    }

    @Test
    public void blocksFallMoveDropAndClearRows() throws Exception {
        // Sound was declined, so no music should play.
        assertFalse(Game.playing(canvas));
        short[][] grid = canvas.grid;
        assertEquals(18, grid.length);
        // A new game seeds the two bottom rows of the 18 by 10 grid.
        assertArrayEquals(new short[] { 0, 0, 1, 2, 0, 0, 3, 4, 0, 0 }, grid[16]);
        assertArrayEquals(new short[] { 1, 2, 3, 4, 0, 1, 2, 3, 4, 1 }, grid[17]);
        assertArrayEquals(new short[10], grid[15]);
        // Row 1 shows the first block has started falling.
        Game.waitUntil(() -> logic.row == 1);
        while (logic.row < 16) {
            Game.use(canvas, Canvas.KEY_NUM8);
        }
        // The block at [16][3] or [17][3] stops a move left.
        Game.use(canvas, Canvas.KEY_NUM4);
        assertEquals(4, logic.col);
        byte kind = logic.currentKind;
        byte next = logic.currentItem;
        Game.use(canvas, Canvas.KEY_NUM5);
        // Column 4 was the only gap in row 17, so the drop completes that row, which clears and
        // scores 1, and row 16 moves down into row 17.
        Game.waitUntil(() -> logic.score == 1);
        assertArrayEquals(new short[] { 0, 0, 1, 2, 0, 0, 3, 4, 0, 0 }, grid[17]);
        assertArrayEquals(new short[10], grid[16]);
        assertEquals(next, logic.currentKind);
        assertEquals(0, logic.row);
        // Five moves left take column 4 to column 0.
        for (int i = 0; i < 5; i++) {
            Game.use(canvas, Canvas.KEY_NUM4);
        }
        assertEquals(0, logic.col);
        kind = logic.currentKind;
        Game.use(canvas, Canvas.KEY_NUM5);
        // After the shift, grid[17][0] is empty, so the block lands on the floor and its kind
        // fills the cell.
        Game.waitUntil(() -> grid[17][0] != 0);
        assertEquals(kind, grid[17][0]);
        finish();
    }

    @Test
    public void gameEndsWhenANewBlockHasNoRoom() throws Exception {
        finish();
        assertTrue(logic.score >= 1);
        // The stored best score is at least this game's score.
        assertTrue(Platform.getIntProperty(GameLogic.keyNames[1], 0) >= logic.score);
        // Waits until some pixel in the 240 by 320 screen has font 1's colour.
        Game.waitUntil(() -> Game.count(canvas, FontTable.fonts[1].color, 0, 0, 240, 320) > 0);
        Game.use(canvas, Canvas.KEY_NUM5);
        Game.waitUntil(() -> canvas.gameState == 0 && canvas.screen.currentMenu == 0);
    }

    @Test
    public void pauseScreenHoldsTheGame() throws Exception {
        canvas.hideNotify();
        // Hiding the canvas drops any pending key.
        assertEquals(-1, canvas.pendingKey);
        Game.waitUntil(() -> canvas.screen.overlayVisible);
        int row = logic.row;
        canvas.showNotify();
        Thread.sleep(800);
        // While the overlay is up, the block does not fall.
        assertEquals(row, logic.row);
        Game.press(canvas, Canvas.KEY_NUM1);
        assertFalse(canvas.screen.overlayVisible);
        finish();
    }

    @Test
    public void scrollTakesTheNextBlock() throws Exception {
        byte next = logic.currentItem;
        // Only the third call, (1, 2), takes the next block.
        canvas.handleScroll(0, 2, false);
        canvas.handleScroll(1, 0, false);
        assertEquals(next, logic.currentItem);
        canvas.handleScroll(1, 2, false);
        assertEquals(next, logic.currentKind);
        assertEquals(0, logic.row);
        finish();
    }

    // Drops blocks until the game is over.
    private static void finish() throws Exception {
        while (canvas.gameState == 1) {
            Game.use(canvas, Canvas.KEY_NUM5);
            // Waiting for landed to clear means each key 5 acts on a fresh block.
            Game.waitUntil(() -> !logic.landed);
        }
        assertEquals(2, canvas.gameState);
    }
}
