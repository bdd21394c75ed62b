/*
 * Wraps an lcdui Font with a colour, extra spacing after each character and an extra line gap, and
 * measures and draws text one character at a time so that the spacing is applied the same way in
 * both.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameFont {

    int spacing;
    int color;
    private final Font font;
    private final int lineGap;

    GameFont(Font font, int color, int spacing, int lineGap) {
        this.font = font;
        this.color = color;
        this.spacing = spacing;
        this.lineGap = lineGap;
    }

    int height() {
        return this.font.getHeight() + this.lineGap;
    }

    /**
     * Spacing is added after every character, the last one included; for character widths 6 and 7
     * with spacing 1, "ab" measures 15.
     */
    int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += this.font.charWidth(text.charAt(i)) + this.spacing;
        }
        return w;
    }

    // Draws the text char by char, spacing px apart; align is Graphics.LEFT, HCENTER or RIGHT.
    void draw(Graphics g, String text, int x, int y, int align) {
        if (align == Graphics.HCENTER) {
            // Centring moves the start left by half of width(), which matches how the loop below
            // advances x.
            x -= this.width(text) / 2;
        }
        else if (align == Graphics.RIGHT) {
            x -= this.width(text);
        }
        g.setFont(this.font);
        g.setColor(this.color);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += this.font.charWidth(c) + this.spacing;
        }
    }
}
