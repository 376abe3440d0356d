package app.draw;

import javax.swing.JPopupMenu;

/**
 * Popup menu that a mouse mode opens on the view's canvas.
 */
public class EditorPopup extends JPopupMenu {
    public EditorPopup() {
    }
}
