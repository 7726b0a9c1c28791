import javax.microedition.lcdui.Graphics;

/**
 * A purchase prompt of one of the offer types 0 to 4. Confirm asks the billing service; poll()
 * answers 0 while open, 1 when bought, 2 when declined or not paid.
 */
public final class Overlay {
    public final byte type;
    public final int arg;
    private final Panel panel;

    public Overlay(byte type, int arg) {
        this.type = type;
        this.arg = arg;
        panel = new Panel(1, GameCanvas.screenWidth - 16, GameCanvas.screenHeight / 2, -1, -16777216, 0, 1);
        panel.setText(Painter.split(Painter.readPakEntry("/s.pak", 1), '\n')[type]);
    }

    public int poll() {
        if (GameCanvas.isPressed(327712)) {
            return Billing.service.buy(type) ? 1 : 2;
        }
        return GameCanvas.isPressed(131072) ? 2 : 0;
    }

    public void paint(Graphics g) {
        Painter.fillRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -2013265920);
        panel.draw(g, 8, GameCanvas.screenHeight / 4);
    }
}
