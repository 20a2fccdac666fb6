/*
 * Runs the share factor fetch step of a task flow. exec validates and registers the task, then
 * hands this executor to a thread pool; run sends the node's share factor IDs in groups of five to
 * the pa_sharefactor "functionfetch" operation with the node's period as a variable. After each
 * group it saves the completion percentage to the node log, and it ends the node as failed on the
 * first failing group or exception, or as complete otherwise.
 */
package kd.fi.pa.arrange.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;

public class ShareFactorFetchExecutor extends AbstractTaskExecutor {

    private final static Log logger = LogFactory.getLog(ShareFactorFetchExecutor.class);
    private static final int BATCH_SIZE = 5;

    public ShareFactorFetchExecutor(ProcessInstance instance, ProcessNode processNode) {
        this.instance = instance;
        this.processNode = processNode;
    }

    @Override
    public boolean exec() {
        try {
            // If validation or registration fails, the method returns false without starting the
            // background run.
            if (!validate() || !registerTask()) {
                return false;
            }
            ThreadPools.executeOnce(ShareFactorFetchExecutor.class.getName(), this);
            return true;
        } catch (Exception e) {
            logger.error("exec error", e);
            onExceptionEnd(e.getMessage());
            throw new KDBizException("[FI-PA-PROESSEXECUTOR]:" + Arrays.toString(e.getStackTrace()));
        }
    }


    @Override
    public void run() {
        // The node's share factor IDs must be set; an empty set skips the loop and goes straight
        // to onComplete.
        Object[] shareFactorIds = this.processNode.getShareFactorIds().toArray();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("periodId", this.processNode.getPeriodId().toString());
        try {
            int len = shareFactorIds.length;
            int j = 0;
            // A group is cut at every multiple of BATCH_SIZE and at the last index. For 12 IDs the
            // groups are [0,5), [5,10) and [10,12).
            for (int i = 1; i <= len; i++) {
                if (i % BATCH_SIZE == 0 || i == len) {
                    Object[] batchShareFactorIds = Arrays.copyOfRange(shareFactorIds, j, i);
                    // A true result means a group failed and the node has already been ended with
                    // an error, so run returns without calling onComplete.
                    if (batchExecute(batchShareFactorIds, operateOption, len, i))
                        return;
                    j = i;
                }
            }
        } catch (Exception e) {
            logger.error("function fetch data error:", e);
            String errorInfo = ExceptionUtils.getExceptionStackTraceMessage(e);
            onExceptionEnd(ResManager.loadKDString("分摊因子取数节点失败：%s","ShareFactorFetchExecutor_0","fi-pa-business",errorInfo));
            return;
        }
        onComplete();
    }

    // 分摊因子使用分組執行,每組五個
    private boolean batchExecute(Object[] shareFactorIds, OperateOption operateOption, int len, int i) {
        OperationResult result = OperationServiceHelper.executeOperate("functionfetch", "pa_sharefactor", shareFactorIds, operateOption);
        if (!result.isSuccess()) {
            onExceptionEnd(result.getMessage());
            return true;
        }
        // Percentage of IDs processed so far. With i = 5 and len = 12, 500 / 12 rounds to 41.67,
        // and intValue gives 41; the last group always gives 100.
        int percent = BigDecimal.valueOf(i).multiply(BigDecimal.valueOf(100L)).divide(BigDecimal.valueOf(len), 2, RoundingMode.HALF_UP).intValue();
        // The progress text goes into the node log's batchno field and is saved at once, so the
        // log shows progress while later groups run.
        nodeLogDyn.set("batchno", Math.min(percent, 100) + "%");
        SaveServiceHelper.update(nodeLogDyn);
        return false;
    }
}
