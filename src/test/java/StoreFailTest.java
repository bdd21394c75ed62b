/*
 * Launches the game with a plain file where the record store's folder belongs, then catches the
 * game thread's failure through the default uncaught-exception handler.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StoreFailTest {

    /**
     * Written from the game thread by the handler, then read here.
     */
    static Throwable thrown;

    // A file where the record store's folder belongs: the store cannot be opened.
    @Test
    public void storeThatCannotOpenEndsTheGameThread() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        new File(home, ".microemulator").createNewFile();
        System.setProperty("user.home", home.getPath());
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown = e);
        GameCanvas canvas = Game.launch("file");
        Game.waitUntil(() -> thrown != null);
        assertEquals("stm init er!", thrown.getMessage());
        // The failure also leaves the canvas not running.
        assertFalse(canvas.running);
    }
}
