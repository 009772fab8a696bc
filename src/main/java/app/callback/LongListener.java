/*
 * Callback that hands a single long value to its registered receiver.
 */
package app.callback;

public interface LongListener {
    void onLongReceived(long value);
}
