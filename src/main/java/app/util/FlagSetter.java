/*
 * Receives an on or off state through a single setter.
 */
package app.util;

public interface FlagSetter {
    public void setEnabled(boolean state);
}
