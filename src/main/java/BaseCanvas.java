/*
 * Adapts the lcdui Canvas callbacks to abstract methods that a subclass implements, and adds a
 * redraw that blocks until painting is done.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas {

    protected final void paint(Graphics g) {
        this.paintScreen(g);
    }

    protected void keyPressed(int keyCode) {
        this.keyPressed2(keyCode);
    }

    protected void keyReleased(int keyCode) {
        this.keyReleased2(keyCode);
    }

    protected abstract void paintScreen(Graphics g);

    protected abstract void keyPressed2(int keyCode);

    protected abstract void keyReleased2(int keyCode);

    /**
     * Queues a repaint and waits until the paint has run, so the screen is current when this
     * returns.
     */
    final void redraw() {
        this.repaint();
        this.serviceRepaints();
    }
}
