/*
 * Holds fixed integer identifiers for three views as public constants.
 */
package app.resids;

public final class ViewIds {
    public static final int viewFirst = 2131427482;
    public static final int viewSecond = 2131427483;
    public static final int viewThird = 2131427484;

}
