import javax.microedition.lcdui.Graphics;

/** Screen 1: the title, shown before the resources load; any key or two seconds go on. */
public final class TitleScreen implements Drawable {
    private int frames;

    public void enterState() {
        frames = 0;
    }

    public void update() {
        if (frames++ == 30 || GameCanvas.keysDown != 0 && frames < 30) {
            frames = 31;
            GameCanvas.gotoScreen(2);
        }
    }

    public void draw(Graphics g) {
        GameCanvas.fillScreen(g, -16617985);
        Painter.drawText(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", -1, -16777216, 0, GameCanvas.screenHeight * 3 / 4, GameCanvas.screenWidth, 0, 0, Graphics.HCENTER | Graphics.TOP);
    }
}
