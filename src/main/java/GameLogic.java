/*
 * Runs a falling-block game on the canvas's grid of 10 columns, where each block is one cell of
 * kind 1 to 4. start resets the grid and must run first; each frame update applies the key held in
 * the canvas's pendingKey, step moves the block down once FALL_INTERVAL has passed, and advance
 * clears full rows after a landing and brings in the next block. The landed flag links them: step
 * sets it and then stops moving the block, and advance clears it.
 */
import java.util.Random;

final class GameLogic {

    // Fall interval in timeBase units (frameStart >> 1, about 2 ms each).
    static final int FALL_INTERVAL = 250;
    static String[] keyNames = null;
    long timeBase;
    byte currentKind;
    byte currentItem;
    Screen screen;
    int row;
    int col;
    int score;
    private final GameCanvas canvas;
    private final Random random = new Random();
    private long lastStep;
    boolean landed;

    GameLogic(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // Empties the well, lays the level's rows (10 kinds a row) at its bottom and takes the first blocks.
    void start() {
        short[][] grid = this.canvas.grid;
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < 10; c++) {
                grid[r][c] = 0;
            }
        }
        // A levelLength of 20 gives 2 rows laid at the bottom; the cap keeps the top two rows,
        // where blocks appear, empty.
        int levelRows = Math.min(this.canvas.levelLength / 10, grid.length - 2);
        for (int r = 0; r < levelRows; r++) {
            for (int c = 0; c < 10; c++) {
                grid[grid.length - levelRows + r][c] = this.canvas.levelBytes[r * 10 + c];
            }
        }
        this.score = 0;
        this.landed = false;
        this.lastStep = this.timeBase;
        // Filled first so that scrollNext can move it into currentKind and draw a fresh preview.
        this.currentItem = this.nextKind();
        this.scrollNext();
    }

    void update() {
        if (this.screen.overlayVisible) {
            return;
        }
        byte key = this.canvas.pendingKey;
        if (key == 4 || key == 6) {
            int c = this.col + (key == 4 ? -1 : 1);
            if (c >= 0 && c < 10 && this.canvas.grid[this.row][c] == 0) {
                this.col = c;
            }
        }
        else if (key == 8) {
            if (this.free(this.row + 1)) {
                this.row++;
            }
        }
        else if (key == 5) {
            // Drops to the lowest free cell; the forced step then finds the cell below taken and
            // lands the block at once.
            while (this.free(this.row + 1)) {
                this.row++;
            }
            this.step(true);
            this.canvas.pendingKey = -1;
            return;
        }
        else {
            return;
        }
        // A movement key repeats while held; a tap already released moves once.
        if (this.canvas.keyReleasedFlag) {
            this.canvas.pendingKey = -1;
        }
    }

    void step(boolean force) {
        if (this.screen.overlayVisible || this.landed
                || (!force && this.timeBase - this.lastStep < FALL_INTERVAL)) {
            return;
        }
        // The next unforced step waits at least FALL_INTERVAL from here, 250 units or about 500
        // ms.
        this.lastStep = this.timeBase;
        if (this.free(this.row + 1)) {
            this.row++;
        }
        else {
            this.canvas.grid[this.row][this.col] = this.currentKind;
            this.landed = true;
        }
    }

    // After a landing: full rows go, the rows above come down, and the next block falls.
    void advance() {
        if (!this.landed) {
            return;
        }
        short[][] grid = this.canvas.grid;
        for (int r = grid.length - 1; r >= 0; r--) {
            int c = 0;
            while (c < 10 && grid[r][c] != 0) {
                c++;
            }
            if (c == 10) {
                for (int above = r; above > 0; above--) {
                    System.arraycopy(grid[above - 1], 0, grid[above], 0, 10);
                }
                grid[0] = new short[10];
                this.score++;
                // Row r now holds what was above it, so the loop looks at it again; without this,
                // the second of two stacked full rows would be skipped.
                r++;
            }
        }
        this.scrollNext();
        // A new block appears at row 0, column 4; if that cell is taken the game ends, and the
        // best score is saved first when it has been beaten.
        if (grid[this.row][this.col] != 0) {
            if (this.score > Platform.getIntProperty(keyNames[1], 0)) {
                Platform.putProperty(keyNames[1], String.valueOf(this.score));
            }
            this.canvas.setState((byte) 2);
        }
        this.landed = false;
    }

    void scrollNext() {
        this.currentKind = this.currentItem;
        this.currentItem = this.nextKind();
        this.row = 0;
        this.col = 4;
    }

    private byte nextKind() {
        return (byte) (1 + this.random.nextInt(4));
    }

    private boolean free(int r) {
        // A row past the grid counts as taken, so the last row acts as the floor.
        return r < this.canvas.grid.length && this.canvas.grid[r][this.col] == 0;
    }
}
