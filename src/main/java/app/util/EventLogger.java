/*
 * Sends analytics events named by joining a category and an event name with an underscore.
 */
package app.util;

public class EventLogger {

    public static void logEvent(String categoryName, String name){
        // For example, "menu" and "open" become "menu_open".
        Analytics.logEvent(
            String.format("%s_%s", categoryName,name)
        );
    }
}
