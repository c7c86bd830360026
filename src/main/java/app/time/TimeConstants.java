/*
 * Holds a shared constant for day and minute conversions.
 */
package app.time;

public final class TimeConstants {
    /**
     * 24 hours times 60 minutes gives 1440.
     */
    public static final Integer minutesPerDay = 24 * 60;

}
