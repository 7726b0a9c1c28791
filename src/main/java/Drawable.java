import javax.microedition.lcdui.Graphics;

/** A screen that GameCanvas runs: entered on each state change, updated and drawn every frame. */
public interface Drawable extends Tickable {
    void enterState();

    void draw(Graphics graphics);
}
