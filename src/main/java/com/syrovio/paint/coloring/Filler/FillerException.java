/*
 * Checked exception with only a message, used to report invalid number-config data.
 */
package com.syrovio.paint.coloring.Filler;

public class FillerException extends Exception {
    public FillerException(String s) {
        super(s);
    }
}
