/*
 * Reopens a period for one organisation by moving its closed-period lock record back to the period
 * before the requested one. With exactly one existing closed record, the task refuses when the
 * requested period id is above the stored one, since that period is already open. Otherwise the
 * record is pointed at the previous period, or flagged open when there is no previous period. With
 * no record, or with several, it flags the several as open and saves a new record built for the
 * requested period. Success or failure is returned in a CheckResult.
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
import kd.fi.pa.common.PAPeriodUtils;

public class OpenTask extends AbstractPeriodTask {

    private static final Log logger = LogFactory.getLog(OpenTask.class);

    public OpenTask(Long systemId, Long modelId, DynamicObject orgObj, DynamicObject currentPeriodObj) {
        super(systemId, modelId, orgObj, currentPeriodObj);
    }

    @Override
    public CheckResult execute() {
        return openPeriod();
    }

    private CheckResult openPeriod() {
        CheckResult cr = new CheckResult();
        DynamicObject maxObj = null;

        List<Object> ids = queryPKs();

        if (ids.size() == 1) {
            logger.info("opentask -- exist history record, size= "+ids.size());
            Object id = ids.get(0);
            String selectFields = "id,period,modifier,modifytime,startdate,enddate,isopen";
            maxObj = BusinessDataServiceHelper.loadSingle(id, "pa_accperiodlock", selectFields);
            Object maxClosedPeriodId = maxObj.get("period.id");
            long closedPeriodId = (long) maxClosedPeriodId;
            long currentPeriodId = (long) this.currentPeriodObj.getPkValue();
            // 已经打开的
            if(currentPeriodId > closedPeriodId){
                String msgTemplate = ResManager.loadKDString("组织: %1$s 关闭期间：%2$s 期间已打开，不需要重复打开。", "OpenTask_1", "fi-pa-business", new Object[0]);
                String orgName = this.orgObj.getString("name");
                String curPeriodName =  this.currentPeriodObj.getString("name");
                String mMsg = String.format(msgTemplate, orgName, curPeriodName);
                cr.setDescription(mMsg);
                cr.setSuccess(false);
                return cr;
            }
            // 获取上一期
            Long previousPeriodId = PAPeriodUtils.getPreviousPeriodId(currentPeriodId);
            if (previousPeriodId != null && previousPeriodId > -1L) {
                StringBuilder sb = new StringBuilder();
                String beginDateField = "begindate";
                sb.append("id").append(",").append(beginDateField).append(",").append("enddate");
                DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache(previousPeriodId, "bd_period", sb.toString());
                if (periodObj != null) {
                    maxObj.set("startdate", periodObj.getDate(beginDateField));
                    maxObj.set("enddate", periodObj.getDate("enddate"));
                }
                maxObj.set("isopen", "0");
            } else {
                // 第一期没有上一期
                maxObj.set("isopen", "1");
            }
            // This runs on both branches, so in the first-period case the stored period becomes
            // the null or negative value returned above.
            maxObj.set("period", previousPeriodId);

            maxObj.set("modifier", RequestContext.get().getCurrUserId());
            maxObj.set("modifytime", new Date());
        }

        // The status update and the save run in one transaction that a failure rolls back.
        TXHandle tx = TX.requiresNew();
        try {
            // Several closed records are all flagged open before one new record is saved, so at
            // most one closed row is left.
            if (ids.size() > 1) {
                super.updateStatus(ids);
            }
            // Record creation sits inside the try here, unlike in CloseTask, so a failure while
            // building the record is reported as a failed result.
            if(maxObj == null){
                logger.info("opentask -- begin to build new record");
                maxObj = buildNewRecord();
            }
            SaveServiceHelper.save(new DynamicObject[]{maxObj});
            cr.setID(this.orgObj.getPkValue());
            cr.setSuccess(true);
        } catch (Exception ex) {
            tx.markRollback();
            String mMsg = getErrorMsg();
            cr.setDescription(mMsg);
            cr.setSuccess(false);
            logger.error("opentask -- fail to open period：" + ex);
        } finally {
            tx.close();
        }

        return cr;
    }

    private String getErrorMsg() {
        String msgTemplate = ResManager.loadKDString("组织: %1$s 期间：%2$s, 打开期间失败, 请查看日志。",
                "OpenTask_0", "fi-pa-business", new Object[0]);
        String orgName = this.orgObj.getString("name");
        String curPeriodName =  this.currentPeriodObj.getString("name");
        return String.format(msgTemplate, orgName, curPeriodName);
    }
}
