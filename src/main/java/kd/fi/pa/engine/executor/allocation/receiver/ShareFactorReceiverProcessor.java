/*
 * Builds allocation receivers from a share factor's stored values. Each value row carries a
 * comma-separated tag of dimension values. The tag is matched position by position against the
 * receiver dimension numbers, tested with per-dimension filter functions built from the receiver
 * entries, and then tested against the receiver limits. Surviving rows carry their factor value
 * and are passed to ShareRateExecutor, which turns them into receiver maps. For period-type
 * factors, the values come from the period-specific record for the execution period. An extra
 * leading "period_my" dimension restricts rows to that period and is removed from the final
 * receivers. The order of recvDimNums must match the order of values inside each tag.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.engine.executor.allocation.ShareRateExecutor;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * <h1> 根据分摊因子生成分摊接收方
 *
 */
public class ShareFactorReceiverProcessor extends AbstractShareReceiverProcessor {

    private static final Log logger = LogFactory.getLog(ShareFactorReceiverProcessor.class);

    /**
     * Steps run in a fixed order. Dimension numbers are built first, because both the filters and
     * the value parsing depend on the factor type. The filtered value list is then handed to
     * ShareRateExecutor with the same dimension order.
     */
    @Override
    public List<Map<String, String>> buildReceivers(AllocationRule allocationRule, LogConfigDTO execConfig) {

        // 加载分摊因子
        DynamicObject shareFactor = BusinessDataServiceHelper.loadSingle(
                allocationRule.getShareFactor().getPkValue(), "pa_sharefactor");
        String shareFactorType = shareFactor.getString("factortype");
        // 初始化接收方维度
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        List<String> recvDimNums = parseReceiverDimNums(receiverEntry);
        // 如果分摊因子为期间分摊因子，将期间放在第一位
        if (ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType)) {
            // Putting period_my at index 0 pairs the first component of each value tag with the
            // period filter.
            recvDimNums.add(0, "period_my");
        }
        // 生成维度过滤规则
        Map<String, Function<String, Boolean>> filterFunction = buildShareFactorFilterFunction(
                receiverEntry, execConfig.getPeriod(), shareFactorType);
        // 解析分摊因子数据值
        Map<String, Object> shareFactorValueMap = parseShareFactorValue(shareFactor, execConfig.getPeriod(),
                shareFactorType);
        // 根据分摊因子过滤条件得到最终的接收方集合
        List<Map<String, Object>> factorValueList = buildShareFactorValueList(recvDimNums, filterFunction,
                shareFactorType, shareFactorValueMap, allocationRule);
        // 如果没有分摊因子或者没有接受方，返回空集合
        if (factorValueList.isEmpty()) {
            // An empty list results when the factor has no values, or when every value row was
            // filtered out.
            return new ArrayList<>(0);
        }

        // 根据给定的因子值列表生成分摊接收方
        ShareRateExecutor shareRateExecutor = new ShareRateExecutor(allocationRule,
                allocationRule.getRelatedGroupDimNums(), recvDimNums);
        List<Map<String, String>> receiverList = shareRateExecutor.buildRate(factorValueList);
        // 移除分摊因子自身的期间信息
        if (ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType)) {
            // period_my served only to keep the current period's rows, so it is stripped from
            // every receiver map.
            receiverList.forEach(receiverMap -> {
                receiverMap.remove("period_my");
            });
        }
        logger.info("[FI-PA] ShareFactorReceiverProcessor createReceiverList success!");
        return receiverList;
    }

    /**
     * 取出分摊因子数据值，包含期间分摊因子值的解析
     *
     * @param shareFactor 分摊因子
     * @param periodPks 期间
     * @param shareFactorType 类型
     * @return 分摊因子值
     */
    private DynamicObjectCollection getShareFactorEntry(DynamicObject shareFactor, Long periodPks, String shareFactorType) {

        DynamicObjectCollection shareFactorEntry = shareFactor.getDynamicObjectCollection(
                "share_factor_entry");
        // Non-period factors use their own entries directly, even when those entries are empty.
        if (!ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType)) {
            return shareFactorEntry;
        }
        // sharefactor_entry没有值时，根据period去取期间分摊因子
        if (shareFactorEntry == null || shareFactorEntry.isEmpty()) {
            DynamicObjectCollection periodShareFactorEntry = shareFactor.getDynamicObjectCollection(
                    "shareperiodentry");
            String shareFactorNum = shareFactor.getString("number");
            DynamicObject periodDyn = QueryServiceHelper.queryOne("bd_period", "name",
                    new QFilter[]{new QFilter("id", "=", periodPks)});
            // If the period id is not found, the empty main entry is returned, which later yields
            // no receivers.
            if (periodDyn == null) {
                return shareFactorEntry;
            }
            String periodName = periodDyn.getString("name");
            DynamicObject first = null;
            // Only the first row whose period pk equals the execution period is considered. If
            // that row's status is not "C", the run fails instead of searching further.
            for (DynamicObject row : periodShareFactorEntry) {
                DynamicObject periodOfSharePeriodEntry = row.getDynamicObject("shareperiodperiod");
                if (periodPks.compareTo((Long) periodOfSharePeriodEntry.getPkValue()) != 0) {
                    continue;
                }
                // 只能使用已审核状态的期间因子值
                if (!"C".equals(row.getString("shareperiodstatus"))) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString(
                                    "分摊因子：%1$s的%2$s的期间因子值不是已审核状态，请审核完成后再重新执行。",
                                    "ShareFactorReceiverProcessor_0",
                                    "fi-pa-business", new Object[0]),
                            shareFactorNum, periodName));
                }
                first = row;
                break;
            }
            // A period factor with no row for the execution period is an error, not an empty
            // result.
            if (first == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("请维护分摊因子：%1$s的%2$s的期间因子值。",
                                "ShareFactorReceiverProcessor_1",
                                "fi-pa-business", new Object[0]),
                        shareFactorNum, periodName));
            }
            // The row's shareperiodid points to a pa_sharefactor_period record, whose
            // share_factor_entry supplies the actual values.
            long periodShareFactorpk = first.getLong("shareperiodid");
            DynamicObject periodShareFactor = BusinessDataServiceHelper.loadSingle(
                    periodShareFactorpk, "pa_sharefactor_period");
            shareFactorEntry = periodShareFactor.getDynamicObjectCollection("share_factor_entry");
        }
        return shareFactorEntry;
    }

    /**
     * 解析分摊因子数据值，含期间分摊因子值解析
     *
     * @param shareFactor 分摊因子
     * @param periodPks 期间
     * @return 分摊因子值
     */
    private Map<String, Object> parseShareFactorValue(DynamicObject shareFactor,
            Long periodPks, String shareFactorType) {
        DynamicObjectCollection shareFactorEntry = getShareFactorEntry(shareFactor, periodPks,
                shareFactorType);
        if (shareFactorEntry != null && !shareFactorEntry.isEmpty()) {
            // A LinkedHashMap keeps the entry order of the value rows. Rows with the same
            // value_pks_tag overwrite each other, so the last one wins.
            Map<String, Object> shareFactorMap = new LinkedHashMap<>(shareFactorEntry.size() * 2);
            for (DynamicObject dy : shareFactorEntry) {
                BigDecimal factorValue = dy.getBigDecimal("value");
                shareFactorMap.put(dy.getString("value_pks_tag"), factorValue);
            }
            return shareFactorMap;
        }
        return new HashMap<>(0);
    }

    /**
     * 期间因子需要将受益方过滤中的period替换为单独的key即period_my
     *
     * @param receiverLimitEntry 受益方过滤
     * @param shareFactorType 分摊因子类型
     * @return 用于分摊因子的受益方过滤
     */
    private List<Map<String, Object>> parseReceiverLimit(DynamicObjectCollection receiverLimitEntry, String shareFactorType) {
        // For period factors the limit key "period" is renamed to "period_my". For example, a
        // limit {period:101} becomes {period_my:101}, which matches the key stored in dimValueMap.
        List<Map<String, Object>> receiverLimitList = parseReceiverLimit(receiverLimitEntry);
        if (!ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType)) {
            return receiverLimitList;
        }
        for (Map<String, Object> receiverLimit : receiverLimitList) {
            if (receiverLimit.containsKey("period")) {
                Object sharePeriod = receiverLimit.remove("period");
                receiverLimit.put("period_my", sharePeriod);
            }
        }
        return receiverLimitList;
    }

    /**
     * 按照过滤规则构建分摊因子值过滤函数
     *
     * @param receiverEntry 接收方分录
     * @param currentPeriodId 当前期间
     * @param shareFactorType 分摊因子类型
     * @return 分摊接受方的过滤函数
     */
    private Map<String, Function<String, Boolean>> buildShareFactorFilterFunction(
            DynamicObjectCollection receiverEntry, Long currentPeriodId, String shareFactorType) {

        Map<String, Function<String, Boolean>> filterFunction = new HashMap<>(16);
        if (ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType)) {
            // Only the exact string form of the current period id passes. For id 101, "101" passes
            // and anything else fails.
            filterFunction.put("period_my",
                    periodValue -> String.valueOf(currentPeriodId)
                            .equals(periodValue));
        }
        for (DynamicObject dynamicObject : receiverEntry) {
            String dimName = dynamicObject
                    .getDynamicObject("receivedimension").getString("number");
            String receiveCondition = dynamicObject.getString("comboreceive");
            FilterConditionEnum conditionEnum = FilterConditionEnum
                    .getFilterConditionEnum(receiveCondition);
            // A later receiver entry for the same dimension replaces the earlier filter function.
            switch (conditionEnum) {
                case IN:
                    String type = dynamicObject.getString("receivedimtype");
                    String idStr = dynamicObject.getString("receivedimid");
                    String valueStr = dynamicObject.getString("receivedimvalue");
                    String text = dynamicObject.getString("receivedimensiontext_tag");
                    // Wrapping both the list and the candidate in commas forces whole-token
                    // matching. For the list ",1,12,", the candidate "12" matches because ",12,"
                    // is present, while "2" fails because ",2," is absent.
                    String value = "," + ModelUtil.getDimValue(type, text, idStr, valueStr) + ',';
                    filterFunction.put(dimName, (idOrStr) -> {
                        String re = "," + idOrStr + ',';
                        return value.contains(re);
                    });
                    break;
                case ALL:
                    filterFunction.put(dimName, (idOrStr) -> true);
                    break;
                case IS_NOTNULL:
                    String baseEntityId = dynamicObject.getString("receivematename");
                    boolean isString = PADimensionModel.isStringPrimaryKeyType(baseEntityId);
                    filterFunction.put(dimName, (idOrStr) -> {
                        // String-keyed dimensions need a non-empty value. Numeric ones need a
                        // value that parses to a nonzero long, and a non-numeric value throws
                        // NumberFormatException.
                        return isString ? StringUtils.isNotEmpty(idOrStr)
                                : idOrStr != null && Long.parseLong(idOrStr) != 0;
                    });
                    break;
                default:
            }
        }
        return filterFunction;
    }

    /**
     * 解决分摊因子
     * 按照受益方的设置，使用分摊因子维度过滤条件去过滤分摊因子数据值
     * 如果设置了受益过滤条件，使用受益过滤去过滤分摊因子数据值
     *
     * @param recvDimNums 接收方
     * @param filterFunction 接收方过滤方法
     * @param shareFactorType 分摊因子类型
     * @param shareFactorValueMap 分摊因子数值
     * @param allocationRule 规则
     * @return 分摊因子集合
     */
    private List<Map<String, Object>> buildShareFactorValueList(List<String> recvDimNums,
            Map<String, Function<String, Boolean>> filterFunction,
            String shareFactorType,
            Map<String, Object> shareFactorValueMap,
            AllocationRule allocationRule) {

        List<Map<String, Object>> factorValueList = new ArrayList<>(16);
        List<Map<String, Object>> receiverLimitList = parseReceiverLimit(
                allocationRule.getReceiverLimitEntry(), shareFactorType);
        // Each value row that passes both filters yields one map of dimension number to value
        // string, plus the row's "factorValue".
        for (Map.Entry<String, Object> keyValueEntry : shareFactorValueMap.entrySet()) {
            String dimValues = keyValueEntry.getKey();
            Object factorValue = keyValueEntry.getValue();
            // 按维度逐一过滤分摊因子数据行记录，并记录接收维度取值
            Map<String, Object> dimValueMap = new HashMap<>(16);
            if (!filterShareFactorValueByReceiverCondition(dimValues, recvDimNums, filterFunction,
                    dimValueMap)) {
                // The partly filled dimValueMap is simply discarded when a row fails.
                continue;
            }
            // 受益维度过滤
            if (!filterDimValueByReceiverLimit(receiverLimitList, dimValueMap,
                    allocationRule.getLimitType())) {
                continue;
            }
            // 数据行记录的因子取值
            dimValueMap.put("factorValue", factorValue);
            factorValueList.add(dimValueMap);
        }
        return factorValueList;
    }

    /**
     * 按维度逐一过滤分摊因子数据行记录，并记录接收维度取值
     *
     * @param dimValues 接收维度值
     * @param recvDimNums 接收维度
     * @param filterFunction 逐一过滤
     * @param dimValueMap key=维度，value=过滤储存
     * @return 是否过滤
     */
    private boolean filterShareFactorValueByReceiverCondition(String dimValues,
            List<String> recvDimNums, Map<String, Function<String, Boolean>> filterFunction,
            Map<String, Object> dimValueMap) {

        // 接收维度值 与 接收维度逐一对应
        String[] dimPKValues = dimValues.split(",");
        for (int index = 0; index < dimPKValues.length; index++) {
            String dimValueStr = dimPKValues[index];
            String fieldName = recvDimNums.get(index);
            boolean fieldMatch = filterFunction.get(fieldName).apply(dimValueStr);
            if (!fieldMatch) {
                return false;
            }
            // Values are recorded only after their filter passes, so a returned true means every
            // tag component was accepted.
            dimValueMap.put(fieldName, dimValueStr);
        }
        return true;
    }

    /**
     * 受益方过滤，包含excludeReceiverLimit、includeReceiverLimit
     *
     * @param receiverLimitList 接收方
     * @param dimValueMap 接收维度
     * @param limitType 包含 or 排除
     * @return 是否过滤
     */
    private boolean filterDimValueByReceiverLimit(List<Map<String, Object>> receiverLimitList,
            Map<String, Object> dimValueMap, String limitType) {

        // With no limits every row is kept. "1" keeps rows that satisfy includeReceiverLimit, "0"
        // keeps rows that satisfy excludeReceiverLimit, and any other limit type keeps the row.
        if (receiverLimitList.isEmpty()) {
            return true;
        }
        if ("1".equals(limitType)) {
            return this.includeReceiverLimit(receiverLimitList, dimValueMap);
        }
        if ("0".equals(limitType)) {
            return this.excludeReceiverLimit(receiverLimitList, dimValueMap);
        }
        return true;
    }

}
