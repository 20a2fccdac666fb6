/*
 * Checks the per-log count of detail rows made by rules. PAExecuteLogHelper.outputRuleDetailCount
 * hangs a counting output on an AlgoX job, and once the job commits, getRuleExecuteLogCount
 * returns those rows added to the 2 saved in ruledetailsum. A log id never saved reads 0.
 */
package kd.fi.pa.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.enums.DataStatusEnum;

class PAExecuteLogHelperTest {

    @Test
    void ruleMadeDetailRowsAreAddedToTheLog() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pa_executionlog");
        // Starting from 2 shows the rows are added to the stored count rather than written over
        // it.
        log.set("ruledetailsum", 2);
        SaveServiceHelper.save(log);
        Long logId = (Long) log.getPkValue();

        // Four rule statuses count; the adjustment row does not.
        List<Object[]> rows = Stream.of(DataStatusEnum.COMPUTE, DataStatusEnum.ALLOCATE, DataStatusEnum.DERIVE,
                DataStatusEnum.GENERATE, DataStatusEnum.ADJUST, DataStatusEnum.COMPUTE)
            .map(s -> new Object[]{s.getLongCode(), 1L}).collect(Collectors.toList());
        // There are six rows, with COMPUTE twice, each with collectstatus 1; the five non-ADJUST
        // rows give 2 + 5 = 7.
        RowMeta meta = new RowMeta(new String[]{"datastatus", "collectstatus"},
            new DataType[]{DataType.LongType, DataType.LongType});
        JobSession session = AlgoX.createSession("detailcount", "PAExecuteLogHelperTest");
        PAExecuteLogHelper.outputRuleDetailCount(
            session.fromInput(new DataSetInput(Algo.create("detail").createDataSet(rows, meta))), logId);
        // The count is read only after commit returns, once the job has run.
        session.commit(1, TimeUnit.MINUTES);

        assertEquals(2 + 5, PAExecuteLogHelper.getRuleExecuteLogCount(logId));
    }

    @Test
    void missingLogReadsZero() {
        // A freshly generated id names no saved log.
        assertEquals(0, PAExecuteLogHelper.getRuleExecuteLogCount(DB.genLongId("t_pa_executionlog")));
    }
}
