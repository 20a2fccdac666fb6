/*
 * Closes a period for one organisation by moving its single closed-period lock record forward to
 * the requested period, or by writing a new record. With exactly one existing record, the task
 * refuses when that record already covers the requested period or a later one. With no record, or
 * with several, it writes a fresh record for the requested period, first flagging the several as
 * open so that one closed record remains. The outcome, including any failure text, is returned in
 * a CheckResult.
 */
package kd.fi.pa.period;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description: 关闭期间
 */
public class CloseTask extends AbstractPeriodTask {

    private static final Log logger = LogFactory.getLog(CloseTask.class);

    public CloseTask(Long systemId, Long modelId, DynamicObject orgObj, DynamicObject currentPeriodObj) {
        super(systemId, modelId, orgObj, currentPeriodObj);
    }

    @Override
    public CheckResult execute() {
        return closePeriod();
    }

    private CheckResult closePeriod() {
        CheckResult cr = new CheckResult();
        DynamicObject maxObj = null;

        List<Object> ids = queryPKs();
        // 在原记录中查找关闭期间
        if (ids.size() == 1) {
            Object id = ids.get(0);
            String selectFields = "id,period,modifier,modifytime,startdate,enddate,isopen";
            maxObj = BusinessDataServiceHelper.loadSingle(id, "pa_accperiodlock", selectFields);
            Object maxClosedPeriodId = maxObj.get("period.id");
            // Both ids must be Long values, since the casts unbox them.
            long closedPeriodId = (long) maxClosedPeriodId;
            long currentPeriodId = (long) this.currentPeriodObj.getPkValue();
            if (closedPeriodId >= currentPeriodId) {
                String msgTemplate = ResManager.loadKDString("组织: %1$s 关闭期间：%2$s 期间已关闭不需要再次关闭。", "CloseTask_1", "fi-pa-business", new Object[0]);
                String orgName = this.orgObj.getString("name");
                String curPeriodName =  this.currentPeriodObj.getString("name");
                String mMsg = String.format(msgTemplate, orgName, curPeriodName);

                cr.setDescription(mMsg);
                cr.setSuccess(false);
                return cr;
            } else {
                // 当前期间 > 最大关闭期间
                StringBuilder sb = new StringBuilder();
                String beginDateField = "begindate";
                sb.append("id").append(",").append(beginDateField).append(",").append("enddate");
                DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache(currentPeriodId, "bd_period", sb.toString());
                if (periodObj != null) {
                    maxObj.set("startdate", periodObj.getDate(beginDateField));
                    maxObj.set("enddate", periodObj.getDate("enddate"));
                }
                // Only the period, its dates and the modifier fields change; the record keeps its
                // id, so the save updates it instead of adding a row.
                maxObj.set("period", currentPeriodId);

                maxObj.set("modifier", RequestContext.get().getCurrUserId());
                maxObj.set("modifytime", new Date());
            }
        }

        // 没有关闭过
        if (maxObj == null) {
            logger.info("closetask -- creat close record，orgid ");
            maxObj = buildNewRecord();
        }

        // Only the status update and the save are guarded, in one transaction that a failure rolls
        // back; a failure while loading records above escapes execute and reaches the executor as
        // a failed future.
        TXHandle tx = TX.requiresNew();
        try {
            // 关闭只存留一条数据
            if (ids.size() > 1) {
                super.updateStatus(ids);
            }
            SaveServiceHelper.save(new DynamicObject[]{maxObj});
            // The organisation id is set only on success, so a failed result carries just a
            // description.
            cr.setID(this.orgObj.getPkValue());
            cr.setSuccess(true);
        } catch (Exception ex) {
            tx.markRollback();
            String mMsg = getErrorMsg();
            cr.setDescription(mMsg);
            cr.setSuccess(false);
            logger.error("closetask -- fail to close period：" +ex);
        } finally {
            tx.close();
        }

        return cr;
    }

    private String getErrorMsg() {
        String msgTemplate = ResManager.loadKDString("组织: %1$s 期间：%2$s, 关闭期间失败, 请查看日志。",
                "CloseTask_0", "fi-pa-business", new Object[0]);
        String orgName = this.orgObj.getString("name");
        String curPeriodName =  this.currentPeriodObj.getString("name");
        return String.format(msgTemplate, orgName, curPeriodName);
    }
}
