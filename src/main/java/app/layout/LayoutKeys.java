package app.layout;

/**
 * Data keys shared by the layouts.
 */
public class LayoutKeys {
   /** Per-label boolean: the label is left out. */
   public static final Object IGNORED_LABELS = "LayoutKeys.IGNORED_LABELS";
}
