import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class FontTable {

    static GameFont[] fonts = new GameFont[4];
    static String[][] texts;

    // String j of group i runs from textOffsets[i][j] to textOffsets[i][j + 1], or to the block's end.
    FontTable(GameCanvas canvas) {
        texts = new String[canvas.textOffsets.length][];
        for (int i = 0; i < texts.length; i++) {
            short[] offsets = canvas.textOffsets[i];
            byte[] data = canvas.textData[i];
            texts[i] = new String[offsets.length];
            for (int j = 0; j < offsets.length; j++) {
                int end = j + 1 < offsets.length ? offsets[j + 1] : data.length;
                texts[i][j] = new String(data, offsets[j], end - offsets[j]);
            }
        }
    }

    // The menu list: items one under another, centred on x; the selected one in font 1, marked.
    void drawList(Graphics g, String[] items, int selected, int x, int y) {
        for (int i = 0; i < items.length; i++) {
            GameFont font = fonts[i == selected ? 1 : 0];
            if (i == selected) {
                g.setColor(font.color);
                g.fillRect(x - font.width(items[i]) / 2 - 12, y + font.height() / 2 - 3, 6, 6);
            }
            font.draw(g, items[i], x, y, Graphics.HCENTER);
            y += font.height() + 4;
        }
    }

    // A small integrity code from the app property name and div.
    static int computeCode(MIDlet midlet, Display display, String name, int div) {
        int code = div;
        String value = midlet.getAppProperty(name);
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                code = code * 31 + value.charAt(i);
            }
        }
        return code;
    }
}
