/*
 * Two yes-or-no hooks; a false result means the screen left the event alone.
 */
package reward;

/**
 * A screen that handles Back and rewards itself; each returns true when it did.
 */
public interface BackAndRewardHandler {
    boolean onBackPressed();

    boolean onRewarded();
}
