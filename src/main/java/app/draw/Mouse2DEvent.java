package app.draw;

import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * Event with coordinates the caller has already converted to real scale, plus input data copied at
 * construction. Every field is final, so an instance never changes after it is built.
 */
public class Mouse2DEvent extends EventObject {
    /** The x coordinate in real scale*/
    private final double x;
    
    /** The y coordinate in real scale */
    private final double y;
    
    /** The mouse event id */
    private final int id;
    
    /** The time the event happened */
    private final long when;
    
    /** The modifiers for this mouse event */
    private final int modifiers;
    
    /** The mouse button that was pressed */
    private final int button;
    
    /** The number of clicks for the mouse */
    private final int clickCount;
        
    /** Indicates whether this is a popup trigger */
    private final boolean popupTrigger;
    
    /** A target optional object */
    private final Object target;

    /** 
     *Indicates that a mouse button has been pressed on a component. 
     */
    public static final int MOUSE_PRESSED = MouseEvent.MOUSE_PRESSED;
    /**
     * Indicates that a mouse button has been dragged on a component. 
     */
    public static final int MOUSE_DRAGGED = MouseEvent.MOUSE_DRAGGED;
    /**
     * Indicates that a mouse button has been released on a component. 
     */
    public static final int MOUSE_RELEASED = MouseEvent.MOUSE_RELEASED;
    /**
     * Indicates that a mouse button has been clicked on a component. 
     */
    public static final int MOUSE_CLICKED = MouseEvent.MOUSE_CLICKED;
    /**
     * Indicates that the mouse cursor has entered the bounds of 
     * a component. 
     */
    public static final int MOUSE_ENTERED = MouseEvent.MOUSE_ENTERED;
    /**
     * Indicates that the mouse cursor has exited the bounds of a component. 
     */
    public static final int MOUSE_EXITED = MouseEvent.MOUSE_EXITED;
    /** 
     * Indicates that the mouse cursor has moved within a component without
     * a button being pushed. 
     */
    public static final int MOUSE_MOVED = MouseEvent.MOUSE_MOVED;
    
    /**
     * The x coordinate in real scale
     */
    public double getX() {
        return x;
    }

    /**
     * The y coordinate in real scale
     */
    public double getY() {
        return y;
    }

    /**
     * The mouse event id
     */
    public int getId() {
        return id;
    }

    /**
     * The time the event happened
     */
    public long getWhen() {
        return when;
    }

    /**
     * The modifiers for this mouse event
     */
    public int getModifiers() {
        return modifiers;
    }

    /**
     * The mouse button that was pressed
     */
    public int getButton() {
        return button;
    }

    /**
     * The number of clicks for the mouse
     */
    public int getClickCount() {
        return clickCount;
    }
    
    /** Indicates whether this is a popup trigger */
    public boolean isPopupTrigger() {
        return popupTrigger;
    }
    
    /** A target optional object */
    public Object getTarget() {
        return target;
    }

    /**
     * Creates a mouse event.
     * @param source The source of this mouse event
     * @param id The id 
     * @param when The time the mouse event happened
     * @param modifiers The modifiers
     * @param x The x coordinate on real scale
     * @param y The y coordinate on real scale
     * @param button The button that was pushed
     * @param clickCount The number of clicks
     * @param popupTrigger Indicates that this is a popup trigger
     */
    public Mouse2DEvent(Object source, int id, long when, int modifiers, double x, double y, 
            int button, int clickCount, boolean popupTrigger) {
        // Events created through this constructor always have a null target.
        this(source, null, id, when, modifiers, x, y, button, clickCount, popupTrigger);
    }


    /**
     * Creates a mouse event.
     * @param source The source of this mouse event
     * @param target A optional target
     * @param id The id 
     * @param when The time the mouse event happened
     * @param modifiers The modifiers
     * @param x The x coordinate on real scale
     * @param y The y coordinate on real scale
     * @param button The button that was pushed
     * @param clickCount The number of clicks
     * @param popupTrigger Indicates that this is a popup trigger
     */
    public Mouse2DEvent(Object source, Object target,int id, long when, 
            int modifiers, double x, double y, 
            int button, int clickCount, boolean popupTrigger) {
        // EventObject throws IllegalArgumentException for a null source, so the source is required
        // even though the target is optional.
        super(source);
        this.target = target;
        this.y = y;
        this.x = x;
        this.id = id;
        this.when = when;
        this.modifiers = modifiers;
        this.button = button;
        this.clickCount = clickCount;
        this.popupTrigger = popupTrigger;
    }

    
    /**
     * Creates a mouse event from an AWT mouse event.
     * @param source The source of this mouse event
     * @param x The x coordinate on real scale
     * @param y The y coordinate on real scale
     * @param me The mouse event that caused this event
     */
    public Mouse2DEvent(Object source, double x, double y, MouseEvent me) {
        // Same as the five-argument AWT constructor with a null target.
        this(source, null, x, y, me);
    }


    /**
     * Creates a mouse event from an AWT mouse event.
     * @param source The source of this mouse event
     * @param target A optional target
     * @param x The x coordinate on real scale
     * @param y The y coordinate on real scale
     * @param me The mouse event that caused this event
     */
    public Mouse2DEvent(Object source, Object target, double x, double y, MouseEvent me) {
            // The x and y arguments replace the AWT event's own position; everything else comes
            // from me, which must not be null. Modifiers come from getModifiersEx, so test them
            // against the *_DOWN_MASK constants of InputEvent, not the older *_MASK ones.
            this(source, target, me.getID(), me.getWhen(), me.getModifiersEx(), x, y, me.getButton(), 
            me.getClickCount(), me.isPopupTrigger());
    }

    /**
     * Returns a string representation of this <code>Mouse2DEvent</code> instance.
     * @return A string representation of this instance.
     */
    public String toString() {
        String idString;

        // The id constants have the same values as the java.awt.event.MouseEvent ids 500 to 506,
        // so an id copied from an AWT event prints by name. Any other id, such as a wheel event,
        // prints as "unknown".
        switch (id) {
        case MOUSE_PRESSED:
            idString = "MOUSE_PRESSED";
            break;
        case MOUSE_RELEASED:
            idString = "MOUSE_RELEASED";
            break;
        case MOUSE_CLICKED:
            idString = "MOUSE_CLICKED";
            break;
        case MOUSE_ENTERED:
            idString = "MOUSE_ENTERED";
            break;
        case MOUSE_EXITED:
            idString = "MOUSE_EXITED";
            break;
        case MOUSE_MOVED:
            idString = "MOUSE_MOVED";
            break;
        case MOUSE_DRAGGED:
            idString = "MOUSE_DRAGGED";
            break;
        default:
            idString = "unknown";
        }

        // Source and target are not part of the string.
        return "Mouse2DEvent[x=" + x + ", y=" + y + ", id=" + idString
                        + ", when=" + when + ", modifiers=" + modifiers + ", button="
                        + button + ", clickCount=" + clickCount + ", popupTrigger="
                        + popupTrigger + "]";
    }
}
