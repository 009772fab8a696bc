/*
 * Holds a fixed integer identifier for a string as a public constant.
 */
package app.resids;

public final class StringIds {
   public static final int stringAppName = 2131755265;
}
