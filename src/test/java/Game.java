import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts GameMidlet in MicroEmulator's headless host, as the tests' user, and drives its canvas.
final class Game {

    interface Check {
        boolean met();
    }

    // Settings are JAD lines such as "ALTFONT: 1"; rms is "memory" or "file".
    static GameCanvas start(String rms, String... settings) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Game\n");
        for (String line : settings) {
            out.write(line + "\n");
        }
        out.close();
        Headless.main(new String[] { "--rms", rms, "--resizableDevice", "240", "320", "--appclassloader", "system",
                "GameMidlet", "--propertiesjad", jad.getPath() });
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        waitUntil(() -> midlet.display != null && midlet.display.getCurrent() instanceof GameCanvas);
        GameCanvas canvas = (GameCanvas) midlet.display.getCurrent();
        waitUntil(() -> canvas.screen != null && canvas.running);
        return canvas;
    }

    static void waitUntil(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!check.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    static void press(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    // Answers the sound question and waits for the main menu after the loading screen.
    static void toMenu(GameCanvas canvas, int answer) throws InterruptedException {
        press(canvas, answer);
        waitUntil(() -> canvas.gameState == 0 && canvas.screen.currentMenu == 0);
    }

    // What the canvas shows now, as RGB pixels.
    static int[] screenPixels(GameCanvas canvas) {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }
}
