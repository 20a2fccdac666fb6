/*
 * Finds the period before or after a given bd_period record among periods of the same period type.
 * Either way, record id order stands in for time order: a smaller id counts as earlier.
 */
package kd.fi.pa.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PAPeriodUtils {

    private static final String COMM_FIELDS = "id,periodtype,begindate,enddate";

    /**
     * Returns null if the current period cannot be loaded, and -1 if no earlier period of the same
     * type exists. Otherwise it returns the largest id below curPeriodId, taken as the single row
     * of a query sorted by id descending.
     */
    public static Long getPreviousPeriodId(Long curPeriodId){
        DynamicObject curPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId,"bd_period");
        if(curPeriod == null){
            return null;
        }
        long periodTypeId = curPeriod.getLong("periodtype.id");
        QFilter [] filters = new QFilter[]{new QFilter("periodtype","=",periodTypeId),
                new QFilter("id","<",curPeriodId)};
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period","id",filters,"id desc",1);
        if(!periods.isEmpty()){
            return periods.get(0).getLong("id");
        }else {
            return -1L;
        }
    }

    /**
     * 获取下一期间
     * @param periodId
     * @param includeAdjust	是否包含调整期间
     */
    public static DynamicObject getNextPeriod(Long periodId, boolean includeAdjust) {
        // Reads the current period from the cache rather than loading it. It returns null both
        // when that period is missing and when no later period of the same type matches.
        DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodId,"bd_period");
        if(curPeriod == null){
            return null;
        }
        long periodTypeId = curPeriod.getLong("periodtype.id");
        QFilter filter = new QFilter("id",">", periodId).and("periodtype", "=", periodTypeId);
        if (!includeAdjust) {
            filter.and("isadjustperiod", "=", false);
        }
        // Fetches only the first row in ascending id order, with the COMM_FIELDS columns: id,
        // period type, begin date and end date.
        DynamicObject []load = BusinessDataServiceHelper.load("bd_period", COMM_FIELDS, filter.toArray(), "id asc",1);
        if (load!= null && load .length != 0) {
            return load[0];
        }
        return null;
    }
}
