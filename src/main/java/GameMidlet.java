/*
 * The first startApp builds the canvas, reads the start-up JAD settings into static flags, adds
 * the two commands and starts the game thread; later startApp calls resume, and pause and destroy
 * are passed to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    Display display;
    private GameCanvas canvas;

    protected void startApp() {
        // A canvas left from an earlier start means this is a resume after pauseApp.
        if (this.canvas != null) {
            this.canvas.resumeGame();
            return;
        }
        this.display = Display.getDisplay(this);
        Platform.display = this.display;
        Platform.midlet = this;
        // Each flag is on only when its property parses to exactly 1; a missing or non-numeric
        // value gives 0.
        Assets.altFontStyle = Platform.getIntProperty("ALTFONT", 0) == 1;
        Platform.overlayEnabled = Platform.getIntProperty("OVERLAY", 0) == 1;
        Platform.exitDelay = Platform.getIntProperty("EXITDELAY", 0) == 1;
        this.canvas = new GameCanvas(this);
        GameCanvas.okCommand = new Command("OK", Command.OK, 1);
        GameCanvas.cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        this.canvas.addCommand(GameCanvas.okCommand);
        this.canvas.addCommand(GameCanvas.cancelCommand);
        this.canvas.setCommandListener(this.canvas);
        this.display.setCurrent(this.canvas);
        this.canvas.startThread();
    }

    protected void pauseApp() {
        this.canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.stopGame(null);
    }
}
