import javax.microedition.lcdui.Graphics;

final class Overlay {

    // The soft-key labels over the main menu: select at the bottom left, back at the bottom right.
    static void paint(Graphics g) {
        GameFont font = FontTable.fonts[2];
        int y = GameCanvas.screenH - font.height();
        font.draw(g, FontTable.texts[3][0], 2, y, Graphics.LEFT);
        font.draw(g, FontTable.texts[3][1], GameCanvas.screenW - 2, y, Graphics.RIGHT);
    }
}
