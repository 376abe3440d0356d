/*
 * Reports whether something is set through a single query.
 */
package app.util;

public interface Flagged {
    public boolean isSet();
}
