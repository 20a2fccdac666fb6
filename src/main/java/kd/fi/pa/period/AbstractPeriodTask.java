/*
 * Shared base for the per-organisation period open and close tasks that PeriodCtrlExecutor runs on
 * a thread pool. A subclass's execute does the work, and call simply delegates to it, so each task
 * is a Callable returning a CheckResult. Subclasses first call queryPKs to find the organisation's
 * closed-period lock records. They then either edit one record, create one with buildNewRecord, or
 * flag several with updateStatus before saving a single record. The four constructor fields are
 * fixed for the life of the task and are read by every helper.
 */
package kd.fi.pa.period;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 打开和关闭共同处理流程线程， 每个组织封装一个task
 */
public abstract class AbstractPeriodTask implements IOperateTask<CheckResult> {

    private static final Log logger = LogFactory.getLog(AbstractPeriodTask.class);

    protected Long systemId;
    protected Long modelId;
    protected DynamicObject orgObj;
    // 打开或者关闭的期间
    protected DynamicObject currentPeriodObj;

    public AbstractPeriodTask(Long systemId, Long modelId, DynamicObject orgObj, DynamicObject currentPeriodObj) {
        this.systemId = systemId;
        this.modelId = modelId;
        this.orgObj = orgObj;
        this.currentPeriodObj = currentPeriodObj;
    }

    @Override
    public CheckResult call() throws Exception {
        return execute();
    }

    @Override
    public abstract CheckResult execute();

    /**
     * Returns the ids of pa_accperiodlock rows for this model and organisation whose isopen is
     * false, newest period first; the limit of -1 leaves the result unbounded. Subclasses treat
     * exactly one id as the current closed marker and more than one as rows to retire.
     */
    protected List<Object> queryPKs() {
        QFilter[] qFilters = new QFilter[3];
        qFilters[0] = new QFilter("analysismodel", "=", this.modelId);
        qFilters[1] = new QFilter("choseorg", "=", this.orgObj.getPkValue());
        qFilters[2] = new QFilter("isopen", "=", false);
        return QueryServiceHelper.queryPrimaryKeys("pa_accperiodlock", qFilters, "period desc", -1);
    }

    /**
     * Builds an unsaved lock record for the current period. The id and masterid share one
     * generated id, number and name both come from the current millisecond time, and isopen starts
     * as "0" so the row is found by queryPKs later.
     */
    protected DynamicObject buildNewRecord() {
        String periodFormId = "bd_period";
        Object orgId = orgObj.getPkValue();
        Object periodId = currentPeriodObj.getPkValue();
        // 构造pa_accperiodlock
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pa_accperiodlock");
        DynamicObject dynaObj = new DynamicObject(dt);

        long id = DB.genLongId(dt.getAlias());
        long timeMill = System.currentTimeMillis();

        dynaObj.set("id", id);
        dynaObj.set("number", timeMill);
        dynaObj.set("name", String.valueOf(timeMill));
        dynaObj.set("status", "C");
        dynaObj.set("masterid",id);

        dynaObj.set("choseorg", orgId);
        dynaObj.set("analysissystem", this.systemId);
        dynaObj.set("analysismodel", this.modelId);
        dynaObj.set("periodtype", periodFormId);
        dynaObj.set("period", periodId);

        // 设置期间相关属性
        DynamicObject periodObj = BusinessDataServiceHelper.loadSingle(periodId, periodFormId);
        // If the period cannot be loaded, startdate and enddate stay unset but the record is still
        // returned and saved by the caller.
        if (periodObj != null) {
            dynaObj.set("startdate", periodObj.getDate("begindate"));
            dynaObj.set("enddate", periodObj.getDate("enddate"));
        }
        dynaObj.set("modifytime", new Date());
        dynaObj.set("modifier", RequestContext.get().getCurrUserId());
        dynaObj.set("createtime", new Date());
        dynaObj.set("creator", RequestContext.get().getCurrUserId());
        dynaObj.set("isopen", "0");

        return dynaObj;
    }

    /**
     * Marks the given rows as open in a single SQL update on the fias route, so they stop matching
     * queryPKs; nulls are dropped, so ids [101, null, 102] produce fid in (101,102).
     */
    protected void updateStatus(List<Object> ids){
        logger.info("AbstractPeriodTask -- begin to update record history, ids size= "+ids.size());

        String sql = "update t_pa_accperiodlock set fisopen='1' where fid in (%s)";
        List<String> stringList = ids.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toList());
        String updateSql = String.format(sql, String.join(",", stringList));

        DB.update(DBRoute.of("fias"), updateSql);
    }
}
