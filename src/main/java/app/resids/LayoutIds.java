/*
 * Holds a fixed integer identifier for a layout as a public constant.
 */
package app.resids;

public final class LayoutIds {
   public static final int layoutMain = 2131034757;
}
