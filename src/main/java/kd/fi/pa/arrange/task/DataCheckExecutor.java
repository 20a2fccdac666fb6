/*
 * Runs a data check node: the node's model must hold detail data of its period for each of its
 * organisations. The node's check result names the organisations without data; a failed check
 * ends the node failed when it may end in failure, leaves it pending (the flow waits) when it is
 * pending in error, and otherwise lets the flow go on.
 */
package kd.fi.pa.arrange.task;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

public class DataCheckExecutor extends AbstractTaskExecutor {

    public DataCheckExecutor(ProcessInstance instance, ProcessNode processNode) {
        this.instance = instance;
        this.processNode = processNode;
    }

    @Override
    protected void execute() {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(processNode.getAnalysisModelId(), "pa_analysismodel");
        AnalysisModelDimension dimensions = new AnalysisModelDimension(model);
        String org = dimensions.getOrgDim().getNumber();
        QFilter filter = new QFilter(dimensions.getPeriodDim().getNumber(), "=", processNode.getPeriodId());
        filter.and(new QFilter(org, "in", processNode.getOrgIds()));
        Set<Long> withData = QueryServiceHelper.query(new AnalysisModelTable(model).buildDetailEntityNum(), org,
                filter.toArray()).stream().map(row -> row.getLong(org)).collect(Collectors.toSet());
        String missing = QueryServiceHelper.query("bos_org", "number", new QFilter("id", "in",
                processNode.getOrgIds().stream().filter(id -> !withData.contains(id)).collect(Collectors.toSet())).toArray())
                .stream().map(row -> row.getString("number")).sorted().collect(Collectors.joining(", "));
        if (missing.isEmpty()) {
            return;
        }
        String result = ResManager.loadKDString("组织%s本期间没有分析模型数据。", "DataCheckExecutor_0", "fi-pa-business", missing);
        processNode.setCheckResult(result);
        if (processNode.isEndInFail()) {
            onExceptionEnd(result);
        } else if (processNode.isPendingInError()) {
            end(NodeStateEnum.PENDING, result);
        } else {
            end(NodeStateEnum.COMPLETE, result);
            instance.startNext(processNode);
        }
    }
}
