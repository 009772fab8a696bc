/*
 * A static logging hook taking an android.util.Log level, a tag, a message and an optional
 * throwable.
 */
package app.util;

public class LogHelper {
    public static void log(int level, String tag, String message, Throwable tr){
    }
}
