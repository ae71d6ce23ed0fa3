/*
 * Converts date strings between a display form (dd/MM/yyyy HH:mm) and a stored form (yyyy-MM-dd
 * HH:mm:ss), and turns dates into localized relative labels such as minutes ago or yesterday. Each
 * call builds a fresh SimpleDateFormat, which uses the default locale and time zone. Parse
 * failures are absorbed: reformatting gives an empty string, while parseDate and parseCalendar
 * fall back to the current time. The relative labels rest on getTimeDelta, which reduces the gap
 * to now to one count and unit; the short form compares local midnights so it counts calendar
 * days.
 */
package net.mitazo.butterflies.india.notification;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.mitazo.butterflies.india.R;

/**
 * Date parsing, formatting and relative time helpers
 */
public class DateUtils {

    /**
     * The display form has no seconds, so the stored result always ends in :00; text that doesn't
     * parse gives an empty string.
     */
    public static String convertDisplayToDb(String inputDate) {
        return reformatDate(inputDate, "dd/MM/yyyy HH:mm", "yyyy-MM-dd HH:mm:ss");
    }

    public static String convertDbToDisplay(String inputDate) {
        return reformatDate(inputDate, "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy HH:mm");
    }

    public static String toReadableDateTime(String inputDbDate) {
        return reformatDate(inputDbDate, "yyyy-MM-dd HH:mm:ss", "d-MMM-yyyy h:mm aa");
    }


    public enum TimeUnit {
        SECONDS, MINUTES, HOURS, DAYS
    }

    public static Calendar parseCalendar(String date) {
        return parseCalendarWithFormat(date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * A parse failure leaves the Calendar at the current time, so callers can't tell bad input
     * from now.
     */
    public static Calendar parseCalendarWithFormat(String date, String format) {
        Calendar result = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            result.setTime(sdf.parse(date));
        } catch (ParseException e) {
            // Do nothing, the current time is kept
        }
        return result;
    }

    public static Date parseDate(String date) {
        return parseDateWithFormat(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static Date parseDateWithFormat(String date, String format) {
        Date result = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            result = sdf.parse(date);
        } catch (ParseException e) {
            // Do nothing, the current time is kept
        }

        return result;
    }

    /**
     * Digits in the pattern are literal text to SimpleDateFormat, so formatting then parsing back
     * yields local midnight of the same day.
     */
    private static Date startOfDay(Date inputDate) {
        return parseDate(formatDateWith(inputDate, "yyyy-MM-dd 00:00:00"));
    }

    private static String reformatDate(String inputStr, String sourceFormat, String destFormat) {
        SimpleDateFormat inputFormat = new SimpleDateFormat(sourceFormat);
        SimpleDateFormat outputFormat = new SimpleDateFormat(destFormat);

        try {
            Date parsed = inputFormat.parse(inputStr);
            return outputFormat.format(parsed);
        } catch (ParseException e) {
            // do nothing return empty string
        }

        return "";
    }

    public static String formatDisplayDateTime(Date inputDate) {
        return formatDateWith(inputDate, "dd/MM/yyyy HH:mm");
    }

    public static String formatDateWith(Date inputDate, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(inputDate);
    }

    public static String getRelativeTimeFromString(String dateTime, Context context) {
        Date parsedDate;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            parsedDate = sdf.parse(dateTime);
        } catch (ParseException e) {
            return "";
        }

        return getRelativeTime(parsedDate, context);
    }

    /**
     * Under a minute, or a future date, reads just now; then whole minutes, whole hours, yesterday
     * for one day, a count of days up to 14, and from 15 days the date itself. For example a gap
     * of 90 minutes gives (1, HOURS) and reads as one hour ago.
     */
    public static String getRelativeTime(Date inputDate, Context context) {
        Pair<Integer, TimeUnit> timeDelta = getTimeDelta(inputDate, false);

        Resources res = context.getResources();
        if (timeDelta.second == TimeUnit.SECONDS)
            return res.getString(R.string.just_now);

        if (timeDelta.second == TimeUnit.MINUTES) {
            String timeString = res.getQuantityString(R.plurals.minutes, timeDelta.first, timeDelta.first);
            return res.getString(R.string.time_ago, timeString);
        }

        if (timeDelta.second == TimeUnit.HOURS) {
            String timeString = res.getQuantityString(R.plurals.hours, timeDelta.first, timeDelta.first);
            return res.getString(R.string.time_ago, timeString);
        }

        if (timeDelta.second == TimeUnit.DAYS) {
            // yesterday, xx days ago or full date
            if (timeDelta.first == 1) {
                return res.getString(R.string.yesterday);
            }

            if (timeDelta.first >= 15) {
                return formatDateWith(inputDate, "d-MMM-yyyy");
            }

            String timeString = res.getQuantityString(R.plurals.days, timeDelta.first, timeDelta.first);
            return res.getString(R.string.time_ago, timeString);
        }

        return "";
    }

    public static String getShortRelativeTimeFromString(String dateTime, Context context) {
        Date parsedDate;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            parsedDate = sdf.parse(dateTime);
        } catch (ParseException e) {
            return "";
        }

        return getShortRelativeTime(parsedDate, context);
    }

    /**
     * With dateOnly the delta is 0 or whole days, so any time on the current local day reads today
     * and any time on the previous day reads yesterday, whatever the hours between them.
     */
    public static String getShortRelativeTime(Date inputDate, Context context) {
        Pair<Integer, TimeUnit> timeDelta = getTimeDelta(inputDate, true);

        Resources res = context.getResources();
        if (timeDelta.second == TimeUnit.SECONDS || timeDelta.second == TimeUnit.MINUTES || timeDelta.second == TimeUnit.HOURS)
            return res.getString(R.string.today);

        if (timeDelta.second == TimeUnit.DAYS) {
            // yesterday, xx days ago or full date
            if (timeDelta.first == 1) {
                return res.getString(R.string.yesterday);
            }

            if (timeDelta.first >= 15) {
                return formatDateWith(inputDate, "d-MMM-yy");
            }

            String timeString = res.getQuantityString(R.plurals.days, timeDelta.first, timeDelta.first);
            return res.getString(R.string.time_ago, timeString);
        }

        return "";
    }

    /**
     * Returns one count in the largest unit whose threshold the gap reaches, truncating the rest;
     * future times and non-positive timestamps return (0, SECONDS).
     */
    public static Pair<Integer, TimeUnit> getTimeDelta(Date inputDate, boolean dateOnly) {
        if (dateOnly) inputDate = startOfDay(inputDate);

        long timestampMillis = inputDate.getTime();
        // Values below 10^12 are taken as seconds and scaled to milliseconds; for example
        // 1,500,000,000 becomes 1,500,000,000,000.
        if (timestampMillis < 1000000000000L)
            timestampMillis = timestampMillis * 1000L;

        long nowMillis;
        if (dateOnly)
            nowMillis = startOfDay(new Date()).getTime();
        else
            nowMillis = new Date().getTime();

        if (timestampMillis > nowMillis || timestampMillis <= 0) {
            return new Pair<>(0, TimeUnit.SECONDS);
        }

        int value;
        TimeUnit unit;
        long diff = nowMillis - timestampMillis;
        // Two midnights are 23 or 25 hours apart across a daylight-saving change, so whole days
        // are rounded to the nearest day.
        if (dateOnly) diff = Math.round(diff / (24 * 60 * 60 * 1000.0)) * (24 * 60 * 60 * 1000L);
        // Thresholds are 60 s, 60 min and 24 h; a gap of 100,000,000 ms reaches 86,400,000, so it
        // falls to DAYS and truncates to 1.
        if (diff < 60 * 1000) {
            value = (int) (diff / 1000);
            unit = TimeUnit.SECONDS;
        } else if (diff < 60 * 60 * 1000) {
            value = (int) (diff / (60 * 1000));
            unit = TimeUnit.MINUTES;
        } else if (diff < 24 * 60 * 60 * 1000) {
            value = (int) (diff / (60 * 60 * 1000));
            unit = TimeUnit.HOURS;
        } else {
            value = (int) (diff / (24 * 60 * 60 * 1000));
            unit = TimeUnit.DAYS;
        }

        return new Pair<>(value, unit);
    }

}
