/*
 * Fans an open or close request out into one task per selected organisation, runs the tasks on the
 * shared thread service and gathers their CheckResults. buildTask reads the organisations, the
 * system, the model and the period for the chosen operation from the control object. execute
 * submits every task before waiting on any of them.
 */
package kd.fi.pa.period;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.period.enums.PAOptTypeEnum;

public class PeriodCtrlExecutor implements IPeriodCtrlExecutor {

    private static final Log logger = LogFactory.getLog(PeriodCtrlExecutor.class);

    private PAOptTypeEnum optType = null;
    private DynamicObject ctrlObj = null;

    public PeriodCtrlExecutor(DynamicObject obj, PAOptTypeEnum optType) {
        this.optType = optType;
        this.ctrlObj = obj;
    }

    @Override
    public List<CheckResult> execute() {

        List<IOperateTask<CheckResult>> tasks = buildTask();

        // Futures are pushed onto the front of the deque and popped from it, so results are
        // collected in reverse submission order.
        Deque<Future<CheckResult>> futureList = new LinkedBlockingDeque<>();

        for (IOperateTask<CheckResult> task : tasks) {
            Future<CheckResult> future = ThreadService.submit(task, TaskType.FA_DEPRE_EDIT);
            futureList.push(future);
        }

        List<CheckResult> checkResults = new ArrayList<>();

        Future<CheckResult> checkFuture = null;
        while (!futureList.isEmpty() && (checkFuture = futureList.pop()) != null) {
            try {
                // 每次最长等待20s
                CheckResult data = checkFuture.get(20, TimeUnit.SECONDS);
                if (data != null) {
                    checkResults.add(data);
                }
            } catch (Exception e) {
                // A future that times out or whose task threw is logged, cancelled and skipped, so
                // the returned list may hold fewer results than there are organisations.
                logger.error("PeriodCtrlExecutor -- period task failed", e);
                checkFuture.cancel(true);// 出现问题直接取消系统执行下一个
            }
        }

        return checkResults;

    }

    private List<IOperateTask<CheckResult>> buildTask() {

        // 按组织构造task
        DynamicObjectCollection orgs = (DynamicObjectCollection) ctrlObj.get("mulorg");
        // Organisations are gathered into a Set, so task order follows the set's iteration rather
        // than the form's row order.
        Set<DynamicObject> orgSet = orgs.stream().map(dy -> (DynamicObject) dy.get("fbasedataid")).collect(Collectors.toSet());

        List<IOperateTask<CheckResult>> tasks = new ArrayList<>(orgSet.size());

        Long systemId = ctrlObj.getLong("analysissystem.id");
        Long modelId = ctrlObj.getLong("analysismodel.id");

        // 不同的任务，具体的处理逻辑不一致
        DynamicObject closePeriod = (DynamicObject) ctrlObj.get("closeperiod");
        DynamicObject openPeriod = (DynamicObject) ctrlObj.get("openperiod");
        for (DynamicObject orgObj : orgSet) {
            IOperateTask<CheckResult> task;
            // 不同操作类型执行不同逻辑
            if (optType == PAOptTypeEnum.CLOSE) {
                task = new CloseTask(systemId, modelId, orgObj, closePeriod);
            } else {
                task = new OpenTask(systemId, modelId, orgObj, openPeriod);
            }
            tasks.add(task);
        }
        return tasks;
    }
}
