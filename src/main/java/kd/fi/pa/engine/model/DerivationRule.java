package kd.fi.pa.engine.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A derivation rule (pa_derivationrule): it derives the value of a target dimension of an analysis
 * model's rows, by its derivation mode from a mapping table, from its own mapping relation rows or
 * from custom conditions.
 */
public class DerivationRule extends AbstractRule {

    private static final long serialVersionUID = -6213874503365712471L;

    private DynamicObject ruleDy;

    private DynamicObject analysisModel;

    /**
     * Returns a new DerivationRule read from the stored record; this instance stays unchanged.
     */
    @Override
    public IRule createModel(Long id) {
        DerivationRule rule = new DerivationRule();
        rule.ruleDy = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_derivationrule");
        rule.analysisModel =
            BusinessDataServiceHelper.loadSingleFromCache(rule.ruleDy.getLong("analysismodel_id"), "pa_analysismodel");
        return rule;
    }

    /** A DerivationTypeEnum code. */
    public String getDerivationMode() {
        return ruleDy.getString("derivationmode");
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    /** 映射表 of the mapping table mode. */
    public DynamicObject getMappingTable() {
        return ruleDy.getDynamicObject("mappingtable");
    }

    /** 源维度 (pa_dimension) of the mapping relation mode. */
    public DynamicObject getSourceDim() {
        return ruleDy.getDynamicObject("sourcedim");
    }

    /** 目标维度 (pa_dimension) of the mapping relation mode. */
    public DynamicObject getTargetDim() {
        return ruleDy.getDynamicObject("targetdim");
    }

    /** 映射关系: rows of sourcevalue and targetvalue. */
    public DynamicObjectCollection getRelationEntryEntity() {
        return ruleDy.getDynamicObjectCollection("relationentry");
    }

    /** 自定义条件: rows of filter condition, source and target dimensions and default value. */
    public DynamicObjectCollection getCustomEntryEntity() {
        return ruleDy.getDynamicObjectCollection("customentryentity");
    }
}
