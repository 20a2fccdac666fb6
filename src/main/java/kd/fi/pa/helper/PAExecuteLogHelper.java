/*
 * Counts rule-produced detail rows for an execution log and reads the stored count back.
 * outputRuleDetailCount keeps detail rows whose status is derive, allocate, generate or compute,
 * counts them and hands the result to RuleDetailCountOutput with the log id.
 * getRuleExecuteLogCount reads ruledetailsum from the log.
 */
package kd.fi.pa.helper;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.algox.RuleDetailCountOutput;
import kd.fi.pa.enums.DataStatusEnum;

/**
 * 执行记录
 */
public class PAExecuteLogHelper {

    public static void outputRuleDetailCount(DataSetX detailDataSetX, Long executionLogId) {
        String ruleStatus = Stream.of(DataStatusEnum.DERIVE, DataStatusEnum.ALLOCATE, DataStatusEnum.GENERATE,
                DataStatusEnum.COMPUTE).map(t -> String.valueOf(t.getLongCode())).collect(Collectors.joining(","));
        String filterSql = "datastatus in (" + ruleStatus + ")";
        detailDataSetX = detailDataSetX.filter(filterSql).count("collectstatus");
        detailDataSetX.output(new RuleDetailCountOutput(detailDataSetX.getRowMeta(), executionLogId));
    }

    public static int getRuleExecuteLogCount(Long executionLogId) {
        DynamicObject executeLog = QueryServiceHelper.queryOne("pa_executionlog", "ruledetailsum",
                new QFilter("id", "=", executionLogId).toArray());
        // A missing log reads as 0.
        return null != executeLog ? executeLog.getInt("ruledetailsum") : 0;
    }

}
