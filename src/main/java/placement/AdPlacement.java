/*
 * Holder of string constants. The nested Reward class groups the names of the rewarded-ad entry
 * points, which callers pass on as plain strings.
 */
package placement;

/**
 * Where an ad is asked for, as the ad sessions and clicks are logged.
 */
public final class AdPlacement {
    public static final class Reward {
        /** The floating reward bubble on the colouring screen. */
        public static final String FLOATING = "floating";
        /** The continue button of a finished picture. */
        public static final String CONTINUE = "continue";
    }
}
