/*
 * Moves adjustment bills to a given period and stamps their execution time through batched SQL on
 * the fias route. batchUpdatePeriod writes the period to the bill header and to the matching
 * after-adjustment field row in one new transaction, while batchUpdateExecTime runs a single batch
 * outside any explicit transaction.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 调整单
 */
public class DataAdjustHelper {

    private static final Log logger = LogFactory.getLog(DataAdjustHelper.class);

    public static void batchUpdatePeriod(List<Object> dataAdjustBillIds, String periodDimName, Long periodId) {
        logger.info("DataAdjustHelper - Start batch update period");
        // Each empty or null argument ends the call with only an error log, so callers get no
        // signal that nothing was written.
        if (dataAdjustBillIds.isEmpty()) {
            logger.error("DataAdjustHelper - dataAdjustBillIds is empty");
            return;
        }

        if (periodDimName == null) {
            logger.error("DataAdjustHelper - periodDimName is null");
            return;
        }

        if (periodId == null) {
            logger.error("DataAdjustHelper - periodId is null");
            return;
        }

        String updateBillSql = "update t_pa_dataadjust set fperiodid = ? where fid = ?";
        List<Object[]> billParams = new ArrayList<>(dataAdjustBillIds.size());
        for (Object billId : dataAdjustBillIds) {
            Object[] obj = new Object[2];
            obj[0] = periodId;
            obj[1] = billId;
            billParams.add(obj);
        }

        // The period is also stored as the value of the after-adjustment row whose field key
        // equals periodDimName; for bill 7 and key "period", that row's ffieldvalue becomes
        // periodId.
        String updatePeriodSql = "update t_pa_dataadjust_after set ffieldvalue = ? where fbillid = ? and ffieldkey = ?";
        List<Object[]> params = new ArrayList<>(dataAdjustBillIds.size());
        for (Object billId : dataAdjustBillIds) {
            Object[] obj = new Object[3];
            obj[0] = periodId;
            obj[1] = billId;
            obj[2] = periodDimName;
            params.add(obj);
        }

        // requiresNew keeps both batches in a transaction of their own. A failure in either batch
        // rolls back both, is logged and is rethrown to the caller.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DB.executeBatch(DBRoute.of("fias"), updateBillSql, billParams);
                DB.executeBatch(DBRoute.of("fias"), updatePeriodSql, params);
            } catch (Throwable e) {
                h.markRollback();
                logger.error("DataAdjustHelper - Rollback", e);
                throw e;
            }
        }
        logger.info("DataAdjustHelper - End batch update period");
    }

    public static void batchUpdateExecTime(Object[] pks) {
        String updateSql = "update t_pa_dataadjust set fexectime = ? where fid = ?";
        List<Object[]> params = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            Object[] obj = new Object[2];
            // A new Date is created for every key, so rows in one batch can differ by
            // milliseconds.
            obj[0] = new Date();
            obj[1] = pk;
            params.add(obj);
        }
        DB.executeBatch(DBRoute.of("fias"), updateSql, params);
    }

}
