import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts GameMidlet in MicroEmulator's headless host, as the tests' user, and drives its canvas.
final class Game {

    interface Check {
        boolean met() throws Exception;
    }

    // Starts the game and waits for its main loop.
    static GameCanvas start(String rms, String... settings) throws Exception {
        GameCanvas canvas = launch(rms, settings);
        waitUntil(() -> canvas.running);
        return canvas;
    }

    // Settings are JAD lines such as "ALTFONT: 1"; rms is "memory" or "file".
    static GameCanvas launch(String rms, String... settings) throws Exception {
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
        return (GameCanvas) midlet.display.getCurrent();
    }

    static void waitUntil(Check check) throws Exception {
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
    static void toMenu(GameCanvas canvas, int answer) throws Exception {
        press(canvas, answer);
        waitUntil(() -> canvas.gameState == 0 && canvas.screen.currentMenu == 0 && !canvas.firstRun);
    }

    // Presses a key and waits until a frame has used it.
    static void use(GameCanvas canvas, int keyCode) throws Exception {
        press(canvas, keyCode);
        waitUntil(() -> canvas.pendingKey == -1);
    }

    static SoundPlayer music(GameCanvas canvas) throws Exception {
        return (SoundPlayer) field(canvas, "soundPlayer");
    }

    static boolean playing(GameCanvas canvas) throws Exception {
        return music(canvas) != null && music(canvas).isPlaying();
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // How many pixels of the given colour the canvas shows now in the rectangle.
    static int count(GameCanvas canvas, int color, int x, int y, int width, int height) {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == color) {
                count++;
            }
        }
        return count;
    }
}
