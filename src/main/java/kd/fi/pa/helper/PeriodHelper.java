/*
 * Finds the non-adjustment period whose begin and end dates include the given date, narrowed by
 * the caller's period-type filter and loaded through the cached single-record lookup.
 */
package kd.fi.pa.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodHelper {

    public static DynamicObject getPeriodObjByDate(Date date, QFilter periodTypeFilter) {
        QFilter beginDateFilter = new QFilter("beginDate", "<=", date);
        QFilter endDateFilter = new QFilter("enddate", ">=", date);
        // Compared with the character '0' so that adjustment periods are excluded.
        QFilter isAdjustPeriodFilter = new QFilter("isadjustperiod", "=", '0');
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[]{beginDateFilter, endDateFilter
                , periodTypeFilter, isAdjustPeriodFilter});
    }

}
