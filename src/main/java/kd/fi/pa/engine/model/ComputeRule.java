/*
 * Holds one cost computation rule loaded from "pa_computerule" and its analysis model. createModel
 * reads the basic fields, resolves which dimensions the rule computes on, and parses the dimension
 * scope into a number-to-values map. It then derives the organisation scope from that map. The
 * getters and setters only carry these values for the engine that runs the rule.
 */
package kd.fi.pa.engine.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.rule.PAComputeRuleHelper;

public class ComputeRule extends AbstractRule {

    private static final long serialVersionUID = 6190571006762612057L;
    /**
     * 成本计算规则基本信息
     */
    // 主键ID
    private Long id;
    // 编码
    private String number;
    // 名称
    private String name;
    // 分析模型
    private DynamicObject analysisModel;
    // 计算方式(指标/会计科目)
    private String computeWay;
    // 计算指标
    private DynamicObject computeIndex;
    // 核算要素(科目类别)
    private String accountClassType;
    // 核算要素(科目)
    private DynamicObject resultAccount;
    // 结果度量
    private DynamicObject resultMeasure;
    // 是否条件范围
    private boolean conditionScope;

    /**
     * 成本计算规则维度信息
     */
    // 维度ID列表
    private List<Long> dimensionIdList;
    // 维度信息列表
    private List<Dimension> dimensionList;
    // 计算维度范围(解析成：维度编码-具体值的map)
    private Map<String, List<Object>> computeDimensionScope;
    /**
     * Kept as the raw entry collection so that callers can read condition details that the scope
     * map does not hold.
     */
    private DynamicObjectCollection conditionDimEntry;

    /**
     * 成本规则设置的组织范围
     */
    private List<Long> orgScopeList;

    /**
     * Returns a new ComputeRule built from the stored record; the instance it is called on is left
     * unchanged.
     */
    @Override
    public IRule createModel(Long id) {
        ComputeRule rule = new ComputeRule();
        // Both the rule and its analysis model are read through the cache, so the result reflects
        // whatever is currently cached for these ids.
        DynamicObject computeRule = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_computerule");
        final long analysisModelId = computeRule.getLong("analysismodel_id");
        final DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        rule.setId(id);
        rule.setNumber(computeRule.getString("number"));
        rule.setName(computeRule.getString("name"));
        rule.setAnalysisModel(analysisModelDy);
        rule.setComputeWay(computeRule.getString("computeway"));
        rule.setComputeIndex(computeRule.getDynamicObject("computeindex"));
        rule.setAccountClassType(computeRule.getString("accountclasstype"));
        rule.setResultAccount(computeRule.getDynamicObject("resultaccount"));
        rule.setResultMeasure(computeRule.getDynamicObject("resultmeasure"));
        rule.setConditionScope(computeRule.getBoolean("isconditionscope"));

        // 计算维度
        List<DynamicObject> dimList = computeRule.getDynamicObjectCollection("computedimension").stream()
            .map(t -> t.getDynamicObject("fbasedataid")).collect(Collectors.toList());
        // With condition scope on, the condition entry's dimensions fully replace those of
        // "computedimension", which are then ignored.
        if (rule.isConditionScope()){
            dimList = computeRule.getDynamicObjectCollection("conditiondimentry").stream()
                .map(t -> t.getDynamicObject("condimension")).collect(Collectors.toList());
        }
        // dimensionIdList and dimensionList are built from the same dimList, so index i in both
        // refers to the same dimension.
        List<Long> dimIdList = dimList.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
        final AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModelDy);
        Map<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
        // Dimensions are matched to the analysis model by number. A dimension absent from the
        // model leaves a null element in the list rather than being dropped.
        List<Dimension> dimensions = dimList.stream().map(t -> dimensionMap.get(t.getString("number")))
            .collect(Collectors.toList());

        rule.setDimensionIdList(dimIdList);
        rule.setDimensionList(dimensions);

        // 计算维度范围
        Map<String, List<Object>> scopeMap = PAComputeRuleHelper.getScopeMap(computeRule);
        // The same map object is used below to find the organisation scope, so changes made there
        // are visible through getComputeDimensionScope.
        rule.setComputeDimensionScope(scopeMap);
        rule.setConditionDimEntry(computeRule.getDynamicObjectCollection("conditiondimentry"));

        // 组织控制
        String orgNum = analysisModelDimension.getOrgDim().getNumber();
        // computeIfAbsent adds an empty list for the organisation number when it is missing, so
        // the stored scope map always has that key. Values are parsed as Long and deduplicated:
        // ["100","100","200"] gives [100, 200].
        List<Long> orgIds = scopeMap.computeIfAbsent(orgNum, t -> new ArrayList<>()).stream()
            .map(t -> Long.parseLong(t.toString())).distinct().collect(Collectors.toList());
        rule.setOrgScopeList(orgIds);

        return rule;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
    }

    public String getComputeWay() {
        return computeWay;
    }

    public void setComputeWay(String computeWay) {
        this.computeWay = computeWay;
    }

    public DynamicObject getComputeIndex() {
        return computeIndex;
    }

    public void setComputeIndex(DynamicObject computeIndex) {
        this.computeIndex = computeIndex;
    }

    public String getAccountClassType() {
        return accountClassType;
    }

    public void setAccountClassType(String accountClassType) {
        this.accountClassType = accountClassType;
    }

    public DynamicObject getResultAccount() {
        return resultAccount;
    }

    public void setResultAccount(DynamicObject resultAccount) {
        this.resultAccount = resultAccount;
    }

    public DynamicObject getResultMeasure() {
        return resultMeasure;
    }

    public void setResultMeasure(DynamicObject resultMeasure) {
        this.resultMeasure = resultMeasure;
    }

    public boolean isConditionScope() {
        return conditionScope;
    }

    public void setConditionScope(boolean conditionScope) {
        this.conditionScope = conditionScope;
    }

    public List<Long> getDimensionIdList() {
        return dimensionIdList;
    }

    public void setDimensionIdList(List<Long> dimensionIdList) {
        this.dimensionIdList = dimensionIdList;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    /**
     * Returns the live map set in createModel, including the organisation entry that createModel
     * may have added.
     */
    public Map<String, List<Object>> getComputeDimensionScope() {
        return computeDimensionScope;
    }

    public void setComputeDimensionScope(Map<String, List<Object>> computeDimensionScope) {
        this.computeDimensionScope = computeDimensionScope;
    }

    public DynamicObjectCollection getConditionDimEntry() {
        return conditionDimEntry;
    }

    public void setConditionDimEntry(DynamicObjectCollection conditionDimEntry) {
        this.conditionDimEntry = conditionDimEntry;
    }

    /**
     * After createModel this is never null; it is empty when the scope map has no organisation
     * values.
     */
    public List<Long> getOrgScopeList() {
        return orgScopeList;
    }

    public void setOrgScopeList(List<Long> orgScopeList) {
        this.orgScopeList = orgScopeList;
    }
}
