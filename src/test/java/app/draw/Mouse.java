package app.draw;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/** Mouse events built by hand and sent to a view's canvas. */
final class Mouse {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Mouse() {
    }

    static void send(GraphView view, int id, int x, int y, int button, int modifiers) {
        view.getCanvasComponent().dispatchEvent(new MouseEvent(view.getCanvasComponent(), id,
            System.currentTimeMillis(), modifiers, x, y, 1, false, button));
    }

    /** Press at the first point, drag through the others, release at the last. */
    static void gesture(GraphView view, int button, int... xy) {
        int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        send(view, MouseEvent.MOUSE_PRESSED, xy[0], xy[1], button, mask);
        for (int i = 2; i < xy.length; i += 2)
            send(view, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], MouseEvent.NOBUTTON, mask);
        send(view, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], button, 0);
    }
}
