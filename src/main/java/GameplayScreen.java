import javax.microedition.lcdui.Graphics;

/** Screen 2: the main menu of GameCanvas, page 0. */
public final class GameplayScreen implements Drawable {
    public void enterState() {
        GameCanvas.enterMenu(0, 0, 100);
    }

    public void update() {
        switch (GameCanvas.updateMenu()) {
        case 3:
            // A saved run is only overwritten after the question of action 5.
            if (GameCanvas.getByteValueOne(22) > 0) {
                GameCanvas.startTransition();
                GameCanvas.pendingAction = 5;
            } else {
                GameCanvas.gotoScreen(6);
            }
            break;
        case 4:
            GameCanvas.gotoScreen(6);
            break;
        default:
            break;
        }
    }

    public void draw(Graphics g) {
        GameCanvas.fillScreen(g, -16617985);
        GameCanvas.drawMenu(g);
    }
}
