import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates GameCanvas and runs its loop on a thread of its own until it stops. */
public final class GameMIDlet extends MIDlet implements Runnable {
    protected void startApp() {
        if (Painter.midlet == null) {
            Painter.midlet = this;
            new Thread(this).start();
        } else {
            GameCanvas.setPaused(false);
        }
    }

    protected void pauseApp() {
        GameCanvas.setPaused(true);
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopped = true;
    }

    public void run() {
        new GameCanvas().update();
        notifyDestroyed();
    }
}
