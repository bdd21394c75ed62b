/*
 * Draws the menus, the loading bar, the playing field and the game-over screen into the canvas's
 * back buffer, and reads keys from the canvas's pendingKey. Each update method both consumes its
 * key and paints, and moves the game on through canvas.setState; logic and menu have to be set
 * before those methods run. currentMenu tells the sound question (27) from the main menu.
 */
import javax.microedition.lcdui.Graphics;

final class Screen {

    // Store property names: the player's name, the best score, two spare keys, the start-up
    // marker and the checksum.
    static byte[] firstKeyName = new byte[] { 'p', 'n', };
    static byte[] secondKeyName = new byte[] { 'b', 's', };
    static byte[] thirdKeyName = new byte[] { 'k', '3', };
    static byte[] fourthKeyName = new byte[] { 'k', '4', };
    static byte[] markerKeyName = new byte[] { 'm', 'k', };
    static byte[] checksumKeyName = new byte[] { 'c', 's', };
    /**
     * Counts updateLoading calls; paintLoading draws the bar full at 33, so on a 240-wide screen
     * 11 calls fill 200 * 11 / 33 = 66 pixels.
     */
    static int loadProgress = 0;
    int currentMenu;
    boolean overlayVisible;
    GameLogic logic;
    FontTable menu;
    private final GameCanvas canvas;
    private int selected;

    Screen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Adds up the five entries of Assets.values; overflow wraps as int arithmetic does.
     */
    static int checksum() {
        int sum = 0;
        for (int i = 0; i < Assets.values.length; i++) {
            sum += Assets.values[i];
        }
        return sum;
    }

    /**
     * Free and total heap bytes, such as "1024/4096".
     */
    static String diagnosticInfo() {
        Runtime runtime = Runtime.getRuntime();
        return new StringBuffer().append(runtime.freeMemory()).append("/").append(runtime.totalMemory()).toString();
    }

    void initScreen() {
        this.currentMenu = 27;
    }

    void update() {
        if (this.canvas.pendingKey != -1) {
            // Counts the frames in which a key is still waiting to be handled.
            this.canvas.holdFrames++;
        }
    }

    void updateMenu() {
        byte key = this.canvas.pendingKey;
        if (this.currentMenu == 27) {
            // The sound question: left soft key or 5 is yes, right soft key is no.
            if (key == 10 || key == 5 || key == 11) {
                SoundPlayer.enabled = key != 11;
                this.canvas.pendingKey = -1;
                this.canvas.setState((byte) 3);
            }
            return;
        }
        // The main menu: Play, Sound on/off, Name, Exit.
        if (key == 2 || key == 8) {
            // Key 2 adds 3 modulo 4, one step up: from 0 it gives 3, so the selection wraps from
            // Play to Exit; key 8 from 3 gives 0.
            this.selected = (this.selected + (key == 2 ? 3 : 1)) % 4;
            this.canvas.pendingKey = -1;
        }
        else if (key == 5 || key == 10) {
            // The key is cleared before the action so it is not applied again on the next frame.
            this.canvas.pendingKey = -1;
            if (this.selected == 0) {
                // The grid is reset before the state changes, so it is ready when state 1 begins.
                this.logic.start();
                this.canvas.setState((byte) 1);
                return;
            }
            else if (this.selected == 1) {
                if (SoundPlayer.enabled) {
                    SoundPlayer.enabled = false;
                    this.canvas.stopSound();
                }
                else {
                    this.canvas.restartSound();
                }
            }
            else if (this.selected == 2) {
                // A null result leaves the stored name as it was.
                String name = this.canvas.showTextInput();
                if (name != null) {
                    Platform.putProperty(GameLogic.keyNames[0], name);
                }
            }
            else {
                this.canvas.stopGame(null);
            }
        }
        // Rebuilt on every call so the Sound item shows text 1 or text 2 of group 0 to match the
        // current setting.
        String[] items = new String[] { FontTable.texts[0][0], FontTable.texts[0][SoundPlayer.enabled ? 1 : 2],
                FontTable.texts[0][3], FontTable.texts[0][4], };
        Graphics g = this.clearBuffer();
        this.menu.drawList(g, items, this.selected, 15 + GameCanvas.screenW / 2, 10 + GameCanvas.screenH / 3);
    }

    void updateLoading() {
        if (loadProgress == 0) {
            this.canvas.loadResource("/l0");
        }
        loadProgress++;
    }

    void paintLoading(Graphics g) {
        int w = GameCanvas.screenW;
        int h = GameCanvas.screenH;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(20, h / 2, w - 41, 10);
        // drawRect covers width + 1 pixels, so the outline of w - 41 and the full fill of w - 40
        // line up at 33.
        g.fillRect(20, h / 2, (w - 40) * loadProgress / 33, 10);
        FontTable.fonts[0].draw(g, FontTable.texts[1][0], w / 2, h / 2 - FontTable.fonts[0].height() - 4,
                Graphics.HCENTER);
    }

    void finishLoading() {
        this.selected = 0;
    }

    // The well's visible rows, the falling block, the next block and the score, into the back buffer.
    void render(boolean full) {
        // A partial render draws over whatever the buffer already holds.
        Graphics g = full ? this.clearBuffer() : this.canvas.frameGraphics[1];
        short[][] grid = this.canvas.grid;
        g.setColor(0x404040);
        // The well's right edge: 10 columns of 18 pixels from x = 15 end at x = 195.
        g.drawRect(15 + 180, 10, 0, GameCanvas.rowCount * 20);
        // Rows 0 and 1 are never drawn, so a new block, which starts at row 0, shows only from row
        // 2.
        for (int row = 2; row < grid.length; row++) {
            for (int col = 0; col < 10; col++) {
                if (grid[row][col] != 0) {
                    this.drawCell(g, grid[row][col], row, col);
                }
            }
        }
        if (this.logic.row >= 2) {
            this.drawCell(g, this.logic.currentKind, this.logic.row, this.logic.col);
        }
        // The preview is drawn into its own 51 by 51 buffer, then placed as frameImages[2] under
        // its label at x = 227.
        Graphics next = this.canvas.frameGraphics[2];
        next.setColor(0);
        next.fillRect(0, 0, 51, 51);
        // Kinds 1 to 4 map to sprites 0 to 3.
        next.drawImage(this.canvas.sprites[0][this.logic.currentItem - 1], 25, 25, Graphics.HCENTER | Graphics.VCENTER);
        GameFont font = FontTable.fonts[2];
        font.draw(g, FontTable.texts[1][5], 15 + 212, 14, Graphics.HCENTER);
        g.drawImage(this.canvas.frameImages[2], 15 + 212, 14 + font.height(), Graphics.HCENTER | Graphics.TOP);
        font.draw(g, FontTable.texts[1][2], 15 + 212, 80, Graphics.HCENTER);
        font.draw(g, String.valueOf(this.logic.score), 15 + 212, 80 + font.height(), Graphics.HCENTER);
    }

    private void drawCell(Graphics g, int kind, int row, int col) {
        // Row 2, column 0 lands at (15, 10); each column adds 18 pixels and each row 20.
        g.drawImage(this.canvas.sprites[0][kind - 1], 15 + col * 18, 10 + (row - 2) * 20, Graphics.TOP | Graphics.LEFT);
    }

    // Game over: the score, the best score and the player's name; 5 or the left soft key go back.
    void updateSecondary() {
        byte key = this.canvas.pendingKey;
        if (key == 5 || key == 10) {
            this.canvas.pendingKey = -1;
            this.currentMenu = 0;
            this.canvas.setState((byte) 0);
            return;
        }
        Graphics g = this.clearBuffer();
        int x = 15 + GameCanvas.screenW / 2;
        int y = 10 + GameCanvas.screenH / 4;
        String name = Platform.getProperty(GameLogic.keyNames[0]);
        String[] lines = new String[] { FontTable.texts[1][4],
                FontTable.texts[1][2] + " " + this.logic.score,
                FontTable.texts[1][3] + " " + Platform.getIntProperty(GameLogic.keyNames[1], 0),
                name == null ? "" : name, };
        for (int i = 0; i < lines.length; i++) {
            FontTable.fonts[i == 0 ? 1 : 0].draw(g, lines[i], x, y, Graphics.HCENTER);
            // Every line steps by font 0's height plus 6, even the first one, which is drawn in
            // font 1.
            y += FontTable.fonts[0].height() + 6;
        }
    }

    void onPause() {
        // Only state 1 pauses into the overlay; other states are left as they are.
        if (this.canvas.gameState == 1) {
            this.overlayVisible = true;
            this.canvas.pauseSound();
        }
    }

    void onKeyInput() {
        if (this.overlayVisible) {
            this.overlayVisible = false;
            this.canvas.startSound();
        }
    }

    void paintOverlay(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenW, GameCanvas.screenH);
        FontTable.fonts[3].draw(g, FontTable.texts[1][1], GameCanvas.screenW / 2, GameCanvas.screenH / 2,
                Graphics.HCENTER);
    }

    private Graphics clearBuffer() {
        Graphics g = this.canvas.frameGraphics[1];
        g.setColor(0);
        // A fixed 270-pixel width is cleared whatever the screen width is.
        g.fillRect(0, 0, 270, GameCanvas.bufferHeight);
        return g;
    }
}
