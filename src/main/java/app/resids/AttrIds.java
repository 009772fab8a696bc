/*
 * Holds fixed integer identifiers for attributes as public constants.
 */
package app.resids;

public final class AttrIds {
    public static final int attrSize = 2130903090;
    public static final int attrColor = 2130903611;
    public static final int attrShape = 2130903884;
}
