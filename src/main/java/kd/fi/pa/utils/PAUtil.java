package kd.fi.pa.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.fi.pa.dto.DateRangeDTO;

/**
 * Small shared helpers of the module.
 */
public class PAUtil {

    private PAUtil() {
    }

    /**
     * An id is absent when it is null, blank, or the number 0 (in any form, such as 0L or "0").
     */
    public static boolean idIsNull(Object id) {
        if (id == null) {
            return true;
        }
        String text = id.toString().trim();
        return text.isEmpty() || "0".equals(text);
    }

    public static boolean idNotNull(Object id) {
        return !idIsNull(id);
    }

    /**
     * A filter on a date field for the days of the range, both ends included: field >= begin day
     * and field < the day after the end day, so times within the last day still match. A null
     * end of the range adds no condition on that side; with both ends null it returns null.
     */
    public static QFilter timeSection(String field, DateRangeDTO range) {
        QFilter filter = null;
        if (range.getBeginDate() != null) {
            filter = new QFilter(field, ">=", startOfDay(range.getBeginDate(), 0));
        }
        if (range.getEndDate() != null) {
            QFilter end = new QFilter(field, "<", startOfDay(range.getEndDate(), 1));
            filter = filter == null ? end : filter.and(end);
        }
        return filter;
    }

    private static Date startOfDay(Date date, int addDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, addDays);
        return calendar.getTime();
    }

    /** The value as a Long, or null when it is null or no whole number ("12" gives 12L, "a" null). */
    public static Long safeToLong(Object value) {
        try {
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
