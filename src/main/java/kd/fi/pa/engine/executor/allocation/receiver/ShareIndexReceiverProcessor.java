/*
 * Builds the receiver list for an allocation rule whose share basis is an index computed by a
 * remote service. buildReceivers drives the flow. It calls getFasIndexDataSet to run the index
 * calculation for the rule's receiver conditions, organisations and period. It then filters the
 * cached result by the rule's receiver limits, sums the index measure per receiver and group
 * dimension, and hands those rows to ShareRateExecutor to produce the rates. Before the remote
 * call, every organisation used must pass checkOrgIndexPerm, which throws on the first
 * organisation lacking access to the index.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.engine.executor.allocation.ShareRateExecutor;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;

/**
 * @Descrption 增值-分摊指标的接收方规则处理器
 */
public class ShareIndexReceiverProcessor extends AbstractShareReceiverProcessor {

    private static final Log logger = LogFactory.getLog(ShareIndexReceiverProcessor.class);

    /**
     * Used as the name of the Algo context when the cached service result is turned back into a
     * DataSet.
     */
    private static final String ALGO = ShareIndexReceiverProcessor.class.getName();


    /**
     * The DataSet from getModelResultDataSet is opened in try-with-resources, so it is closed once
     * buildReceiverDataAndRate has grouped and copied its rows into plain maps.
     */
    @Override
    public List<Map<String, String>> buildReceivers(AllocationRule allocationRule, LogConfigDTO execConfig) {
        // 建接收方维度PU key值 list
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        // Wrapped in a HashSet so that a dimension listed by several receiver entries is grouped
        // on only once.
        Set<String> recvDimNums = new HashSet<>(parseReceiverDimNums(receiverEntry));
        List<Map<String, String>> receiverList;
        // 获取模型结果DataSet
        try (DataSet resultDataSet = getModelResultDataSet(allocationRule, execConfig)) {
            // mul分组模型维度编码
            Set<String> groupDimNums = allocationRule.getRelatedGroupDimNums();
            // mul分组模型维度度量编码
            String groupMeasureNum = "_index_" + allocationRule.getShareIndex().getString("number");

            // The measure column is named "_index_" plus the index number, so an index numbered
            // "A01" is summed from column "_index_A01". The result DataSet must carry that column.
            receiverList = buildReceiverDataAndRate(resultDataSet,
                groupMeasureNum,
                groupDimNums,
                recvDimNums,
                allocationRule);
        }
        // Reached only when no exception was thrown while computing or grouping.
        logger.info("[FI-PA] ShareIndexReceiverProcessor createReceiverList success!");
        return receiverList;
    }

    private List<Map<String, String>> buildReceiverDataAndRate(
        DataSet resultDataSet,
        String groupMeasureNum,
        Set<String> groupDimNums,
        Set<String> recvDimNums,
        AllocationRule allocationRule) {
        // 接收方维度数据
        List<Map<String, Object>> originReceiverDatas = new ArrayList<>(16);
        // 分组维度
        Set<String> recvGroupDimNums = new HashSet<>(16);
        // Group dimensions may be null or empty, in which case rows are grouped by receiver
        // dimensions alone.
        if (CollectionUtils.isNotEmpty(groupDimNums)) {
            recvGroupDimNums.addAll(groupDimNums);
        }
        // 合并接收方维度
        recvGroupDimNums.addAll(recvDimNums);
        // 从模型结果中，根据接收维度值分组
        try (DataSet detailResultDataSet = resultDataSet.groupBy(recvGroupDimNums.toArray(new String[0]))
            .sum(groupMeasureNum)
            .finish()) {

            // One map per distinct combination of group and receiver dimension values, holding the
            // summed measure under "factorValue".
            for (Row row : detailResultDataSet) {
                BigDecimal oneMeasure = row.getBigDecimal(groupMeasureNum);
                Map<String, Object> map = new HashMap<>(16);
                map.put("factorValue", oneMeasure);
                for (String fieldName : recvGroupDimNums) {
                    // Dimension values are stored as strings, and a null column value becomes the
                    // text "null" through String.valueOf.
                    map.put(fieldName, String.valueOf(row.get(fieldName)));
                }
                originReceiverDatas.add(map);
            }
        }
        // 生成接收方 和 各接收方分摊占比
        ShareRateExecutor shareRateExecutor = new ShareRateExecutor(allocationRule, groupDimNums, recvGroupDimNums);
        // The executor receives both the group dimensions and the merged set, so that rates are
        // computed within each group; its result is what buildReceivers returns.
        return shareRateExecutor.buildRate(originReceiverDatas);
    }

    /**
     * 获取分组的模型计算结果，避免后续重复计算
     * 按条件过滤接收方维度值
     */
    private DataSet getModelResultDataSet(AllocationRule allocationRule, LogConfigDTO execConfig) {
        // 获取增值指标值---通过服务返回的cacheId
        DataSet receiverDataSet = getFasIndexDataSet(allocationRule, execConfig);
        // 分组后的接收方条件筛选
        List<Map<String, Object>> receiverLimitList = parseReceiverLimit(allocationRule.getReceiverLimitEntry());

        // Receiver limits are applied after the service result is loaded, not passed to the
        // service.
        return filterDimValueByReceiverLimit(receiverDataSet, receiverLimitList, allocationRule.getLimitType());
    }

    /**
     * 调 macc-faf 的增值指标计算,返回统一数据集
     */
    private DataSet getFasIndexDataSet(AllocationRule allocationRule, LogConfigDTO execConfig) {
        // 增值指标
        Long indexPk = allocationRule.getShareIndex().getLong("id");
        // 增值指标计算的比较方式
        Map<String, Object> comparison = Collections.singletonMap("comparisonType", "00");
        // 增值指标计算的参数
        Map<Long, Object[]> paramMap = buildMapOfReceiverEntry(allocationRule.getReceiverEntry());
        // Used only to look up the ids of the model's organisation and period dimensions, which
        // are the keys the service expects in paramMap.
        AnalysisModelDimension modelDimension = new AnalysisModelDimension(allocationRule.getAnalysisModel());
        // 未设置组织条件值时，取执行配置中的组织
        Long orgPk = modelDimension.getOrgDim().getDimensionDy().getLong("id");
        // When the receiver entries give no organisation values (no condition, or one other than
        // IN), all organisations from the execution config are sent instead.
        if (!paramMap.containsKey(orgPk) || paramMap.get(orgPk).length == 0) {
            paramMap.put(orgPk, execConfig.getOrgIds().toArray());
        }
        // Every organisation value is parsed as a Long, so a non-numeric value fails here with
        // NumberFormatException before any permission check.
        List<Long> orgIds = Arrays.stream(paramMap.get(orgPk)).map(t -> Long.parseLong(t.toString()))
            .collect(Collectors.toList());
        // 校验使用组织是否拥有该指标的数据权限
        checkOrgIndexPerm(indexPk, orgIds);

        // The period is always overwritten with the execution period, even if a receiver entry
        // supplied a period condition.
        Long periodPk = modelDimension.getPeriodDim().getDimensionDy().getLong("id");
        paramMap.put(periodPk, new Object[]{execConfig.getPeriod()});
        // 添加分组维度-分摊目标-分组条件
        allocationRule.getRelatedGroupDim()
            .stream()
            .map(t -> t.getDynamicObject("fbasedataid").getLong("id"))
            .filter(t -> !paramMap.containsKey(t))
            .forEach(t -> paramMap.put(t, new Object[]{}));
        // 调服务进行增值指标计算
        Map<String, Object> map;
        // Any failure of the remote call is rethrown as a KDBizException carrying the original
        // message in the localized "index calculation failed" text.
        try {
            map = (Map) DispatchServiceHelper.invokeBizService("macc", "faf", "FAFIndexCalculateService",
                    "commitComparisonCalculate", new Object[]{indexPk, paramMap, comparison});
        } catch (Exception e) {
            String message = e.getMessage();
            message = String.format(ResManager.loadKDString("指标计算失败：%s", "ShareIndexReceiverProcessor_0", "fi-pa-business"), message);
            throw new KDBizException(e, new ErrorCode("", message), message );
        }
        // 数据格式化为 DataSet
        if (StringUtils.equals("success", String.valueOf(map.get("code")))) {
            // On code "success", the result is read from the Algo cache under the returned cacheId
            // and materialised as a DataSet named by ALGO.
            return Algo.getCacheDataSet(map.get("cacheId").toString()).toDataSet(Algo.create(ALGO), true);
        }

        // Any other code, including a missing one, ends the allocation with a generic failure
        // message.
        String message = String.format(ResManager.loadKDString("指标计算失败：%s", "ShareIndexReceiverProcessor_0", "fi-pa-business"), "parse index result failed" );
        throw new KDBizException(message);
    }

    /**
     * 校验核算组织是否拥有该指标的数据权限
     */
    public void checkOrgIndexPerm(Long indexPk, List<Long> orgIds) throws KDBizException{
        // Each organisation must find indexPk in the id set returned for "pa_fasindex". The first
        // organisation that does not throws, and an empty list passes without checks.
        for (Long useOrgId : orgIds) {
            Object value = BaseDataServiceHelper.getBaseDataIdInFilter("pa_fasindex", useOrgId).getValue();
            // A non-Set filter value is treated the same as a set without the index and leads to
            // the exception.
            if (value instanceof Set) {
                Set<?> dataIds = (Set) value;
                if (dataIds.contains(indexPk)) {
                    continue;
                }
            }
            throw new KDBizException(ResManager.loadKDString("无访问该指标的权限，请联系管理员。",
                    "ShareIndexReceiverProcessor_1", "macc-faf-business"));
        }
    }

    /**
     * 根据分摊规则的条件参数，构建服务接口入参对象 paramMap
     * @param receiverEntry 分摊规则接收方分录行
     * @return 计算对象 key 为分析模型维度id，value为参数
     */
    private Map<Long, Object[]> buildMapOfReceiverEntry(DynamicObjectCollection receiverEntry) {
        // Keys are receiver dimension ids; a later entry for the same dimension replaces an
        // earlier one.
        Map<Long, Object[]> params = new HashMap<>(16);
        for (DynamicObject dy : receiverEntry) {
            String type = dy.getString("receivedimtype");//接收方维度类型
            DynamicObject dim = dy.getDynamicObject("receivedimension");
            Long dimId = dim.getLong("id");//接收方维度ID
            String receiveCondition = dy.getString("comboreceive");//接收方维度的条件编码
            String idStr = dy.getString("receivedimid");
            String valueStr = dy.getString("receivedimvalue");
            String text = dy.getString("receivedimensiontext_tag");
            // 数字字段的query-entity的id
            String baseEntityId = dy.getString("receivematename");
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
            // Only an IN condition sends values. Every other condition sends an empty array for
            // its dimension, and the service is left to interpret that.
            if (conditionEnum == FilterConditionEnum.IN) {
                // 设置维度条件的参数
                String value = ModelUtil.getDimValue(type, text, idStr, valueStr);
                DataType dataType = ModelUtil.getDimDataType(type, baseEntityId);
                // The comma-separated value is split and typed per dimension. For "101,102" with
                // LongType this gives [101L, 102L]; for any other type it stays as the strings
                // ["101","102"].
                Object[] valArr = Arrays.stream(StringUtils.split(value, ","))
                        .map(t -> dataType == DataType.LongType ? Long.valueOf(t) : t).toArray();
                params.put(dimId, valArr);
            } else {
                // 非in，暂时传空
                params.put(dimId, new Object[0]);
            }
        }
        return params;
    }

    /**
     * 根据接收方限制条件过滤模型执行结果
     */
    private DataSet filterDimValueByReceiverLimit(DataSet receiverDataSet, List<Map<String, Object>> receiverLimitList, String limitType) {
        // With no limit rows, the DataSet is returned unchanged whatever the limit type.
        if (receiverLimitList.isEmpty()) {
            return receiverDataSet;
        }
        // 过滤接收方维度
        if ("1".equals(limitType)) {
            // 分摊产品限定产品 包括
            return receiverDataSet.filter(includeReceiverLimitFunc(receiverLimitList));
        } else if ("0".equals(limitType)) {
            // 分摊不范围产品 去除
            return receiverDataSet.filter(excludeReceiverLimitFunc(receiverLimitList));
        }
        // A limit type other than "1" (keep only listed values) or "0" (drop listed values)
        // applies no filter.
        return receiverDataSet;
    }

}
