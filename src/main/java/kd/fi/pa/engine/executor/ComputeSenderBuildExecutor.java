/*
 * Computes one indicator for a compute rule and turns the result into a single algorithm input.
 * buildAlgoXInputs leads to callIndexService, which uses buildIndexParamMap to build per-dimension
 * parameter values, fills in the organisation and period, and runs checkOrgIndexPerm before
 * calling the remote calculation service. The service returns a cache id, which is loaded as a
 * DataSet. Rows with a null indicator value are then dropped. For a rule without a condition
 * scope, the rows are joined against the listed dimension value combinations. Finally the
 * indicator column is exposed under the result measure's number.
 */
package kd.fi.pa.engine.executor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.pa.engine.model.ComputeRule;
import kd.fi.pa.enginealgox.model.business.ComputeBusinessDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;

public class ComputeSenderBuildExecutor {

    /**
     * Names the Algo context used to materialise the cached result DataSet.
     */
    private static final String ALGO = ComputeSenderBuildExecutor.class.getName();

    private final ComputeRule computeRule;

    private final DynamicObject analysisModel;

    public ComputeSenderBuildExecutor(ComputeRule computeRule, DynamicObject analysisModel) {
        this.computeRule = computeRule;
        this.analysisModel = analysisModel;
    }

    public Input[] buildAlgoXInputs(ComputeBusinessDTO businessDTO, LogConfigDTO execConfig) {
        return buildAlgoXInputByIndex(businessDTO, execConfig);
    }

    private Input[] buildAlgoXInputByIndex(ComputeBusinessDTO businessDTO, LogConfigDTO execConfig) {
        DataSet dataSet = callIndexService(businessDTO, execConfig);
        // 过滤掉计算结果为null的记录
        String indexColumn = "_index_" + computeRule.getComputeIndex().getString("number");
        dataSet = dataSet.filter(indexColumn + " is not null");

        if (!computeRule.isConditionScope()) {
            String[] fieldNames = computeRule.getDimensionList().stream()
                    .map(Dimension::getNumber).toArray(String[]::new);
            DataType[] dataTypes = computeRule.getDimensionList().stream()
                    .map(Dimension::getDataType).toArray(DataType[]::new);
            RowMeta rowMeta = new RowMeta(fieldNames, dataTypes);

            // 动态行记录获取
            Map<String, List<Object>> scopeMap = computeRule.getComputeDimensionScope();
            // Rows are assembled by position, not as a cartesian product. For example, scope
            // {a:[1,2], b:[x,y]} yields rows [1,x] and [2,y]. The first dimension's list sets the
            // row count, so every other list must be at least that long.
            int rowSize = scopeMap.get(fieldNames[0]).size();
            int fieldSize = fieldNames.length;
            List<Object[]> dataList = new ArrayList<>(rowSize);
            for (int i = 0; i < rowSize; i++) {
                Object[] row = new Object[fieldSize];
                for (int j = 0; j < fieldSize; j++) {
                    row[j] = scopeMap.get(fieldNames[j]).get(i);
                }
                dataList.add(row);
            }
            // 维度计算范围DataSet
            DataSet dimDataSet = Algo.create("computeDimension").createDataSet(dataList, rowMeta);

            // 关联 算法指标 & 维度计算范围
            JoinDataSet joinDataSet = dataSet.join(dimDataSet);
            for (String field: fieldNames) {
                joinDataSet = joinDataSet.on(field, field);
            }
            // Joins on every dimension field and selects only the indicator DataSet's own fields,
            // so no scope column is added.
            dataSet = joinDataSet.select(dataSet.getRowMeta().getFieldNames(), new String[]{})
                    .finish();
        }
        // 将指标计算结果列映射为结果度量字段
        String measureName = computeRule.getResultMeasure().getString("number");
        // Adds a column named after the result measure whose value is the indicator column.
        dataSet = dataSet.addField(indexColumn, measureName);
        return new Input[]{new DataSetInput(dataSet)};
    }

    /**
     * Maps each dimension id to the distinct values of its scope list. Scope keys with no matching
     * dimension number are dropped. Duplicate dimension numbers would make toMap throw.
     */
    private Map<Long, Object[]> buildIndexParamMap(ComputeRule computeRule) {
        Map<String, Long> dimIdMap = computeRule.getDimensionList().stream()
                .collect(Collectors.toMap(Dimension::getNumber, t -> t.getDimensionDy().getLong("id")));
        return computeRule.getComputeDimensionScope().entrySet().stream()
                .filter(t -> dimIdMap.containsKey(t.getKey()))
                .collect(Collectors.toMap(t -> dimIdMap.get(t.getKey()), t -> new HashSet<>(t.getValue()).toArray()));
    }

    private DataSet callIndexService(ComputeBusinessDTO businessDTO, LogConfigDTO execConfig) {
        Long indexPk = computeRule.getComputeIndex().getLong("id");

        // 不使用同环比
        Map<String, Object> comparison = Collections.singletonMap("comparisonType", "00");

        Map<Long, Object[]> paramMap = buildIndexParamMap(computeRule);

        AnalysisModelDimension modelDimension = businessDTO.getModelConfigDTO().getAnalysisModelDimension();
        Long orgPk = modelDimension.getOrgDim().getDimensionDy().getLong("id");
        // If the scope does not restrict the organisation, the run's organisation ids are used
        // instead.
        if (!paramMap.containsKey(orgPk)) {
            paramMap.put(orgPk, execConfig.getOrgIds().toArray());
        }
        // Every organisation value must parse as a long. Permission is checked before the remote
        // call, so an unauthorised organisation never triggers a calculation.
        List<Long> orgIds = Arrays.stream(paramMap.get(orgPk))
                .map(t -> Long.parseLong(t.toString())).collect(Collectors.toList());
        this.checkOrgIndexPerm(indexPk, orgIds);

        Long periodPk = modelDimension.getPeriodDim().getDimensionDy().getLong("id");
        // The period parameter is always replaced by the single execution period, whatever the
        // scope held.
        paramMap.put(periodPk, new Object[] {execConfig.getPeriod()});
        Map<String, Object> map;
        try {
             // Any failure of the remote call is rethrown as a business exception that carries the
             // original message.
             map = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc",
                    "faf", "FAFIndexCalculateService",
                     "commitComparisonCalculate", new Object[]{indexPk, paramMap, comparison});
        } catch (Exception e) {
            String message = e.getMessage();
            message = String.format(ResManager.loadKDString("指标计算失败：%s",
                    "ShareIndexReceiverProcessor_0",
                    "fi-pa-business", new Object[0]), message);
            throw new KDBizException(e, new ErrorCode("", message), message);
        }

        // String.valueOf turns a missing code into "null", so a reply without a code is treated as
        // a failure.
        if (!StringUtils.equals("success", String.valueOf(map.get("code")))) {
            String message = String.format(ResManager.loadKDString("指标计算失败：%s",
                    "ShareIndexReceiverProcessor_0",
                    "fi-pa-business", new Object[0]), "parse index result failed");
            throw new KDBizException(message);
        }

        return Algo.getCacheDataSet(map.get("cacheId").toString()).toDataSet(Algo.create(ALGO), true);
    }

    /**
     * Fails on the first organisation whose accessible pa_fasindex ids are not a Set containing
     * indexPk. An empty list passes.
     */
    public void checkOrgIndexPerm(Long indexPk, List<Long> orgIds) throws KDBizException {
        for (Long useOrgId : orgIds) {
            Object value = BaseDataServiceHelper.getBaseDataIdInFilter("pa_fasindex", useOrgId).getValue();
            if (value instanceof Set) {
                Set<?> dataIds = (Set<?>) value;
                if (dataIds.contains(indexPk)) {
                    continue;
                }
            }
            throw new KDBizException(ResManager.loadKDString("无访问该指标的权限，请联系管理员。",
                    "ShareIndexReceiverProcessor_1",
                    "macc-faf-business", new Object[0]));
        }
    }
}
