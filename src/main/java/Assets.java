import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

final class Assets {

    static int[] values = new int[5];
    // The app property that FontTable.computeCode reads.
    static byte[] nameBytes = new byte[] { 'M', 'I', 'D', 'l', 'e', 't', '-', 'N', 'a', 'm', 'e', };
    static boolean altFontStyle = false;

    // A font file holds the lcdui face, style and size bytes, then the RGB colour.
    static GameFont loadFont(String file, int spacing, int lineGap) {
        DataInputStream dis = Platform.openData(Platform.openResource(file));
        int face = Font.FACE_SYSTEM;
        int style = Font.STYLE_PLAIN;
        int size = Font.SIZE_MEDIUM;
        int color = 0xFFFFFF;
        if (dis != null) {
            try {
                face = dis.readByte();
                style = dis.readByte();
                size = dis.readByte();
                color = dis.readInt();
                dis.close();
            }
            catch (Exception ignore) {
            }
        }
        return new GameFont(Font.getFont(face, style, size), color, spacing, lineGap);
    }
}
