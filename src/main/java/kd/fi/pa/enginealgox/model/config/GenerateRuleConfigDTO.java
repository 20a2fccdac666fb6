/*
 * Holds a data-generation rule (pa_generaterule) for a run; GenerateBusinessDTO obtains it under
 * the GENERATE key. The rule names its source entity, maps source fields onto model dimensions
 * and measures (fieldentry), may restrict the source rows by a filter condition and may allow
 * source rows whose dimension value is unknown (empty).
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 数据生成规则单配置
 */
public class GenerateRuleConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = 4417096231862705513L;

    private final DynamicObject generateRule;

    private String sourceEntity;

    private boolean allowUnknown;

    private String conditionJson;

    /** model field number -> source field path, in the order of the rule's rows */
    private LinkedHashMap<String, String> fieldMap;

    public GenerateRuleConfigDTO(DynamicObject generateRule) {
        this.generateRule = generateRule;
        initConfig();
    }

    /**
     * Rows without a target or a source field are left out; a dimension target wins over a
     * measure target on the same row.
     */
    @Override
    public final void initConfig() {
        DynamicObject source = generateRule.getDynamicObject("sourceentity");
        this.sourceEntity = source == null ? null : source.getString("number");
        this.allowUnknown = generateRule.getBoolean("allowunknown");
        this.conditionJson = generateRule.getString("filtercondition_tag");
        this.fieldMap = new LinkedHashMap<>();
        for (DynamicObject row : generateRule.getDynamicObjectCollection("fieldentry")) {
            DynamicObject target = row.getDynamicObject("targetdim");
            target = target != null ? target : row.getDynamicObject("targetmeasure");
            String sourceField = row.getString("sourcefield");
            if (target != null && StringUtils.isNotBlank(sourceField)) {
                fieldMap.put(target.getString("number"), sourceField.trim());
            }
        }
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public boolean isAllowUnknown() {
        return allowUnknown;
    }

    /** The FilterCondition JSON the source rows must meet; blank takes every row. */
    public String getConditionJson() {
        return conditionJson;
    }

    public LinkedHashMap<String, String> getFieldMap() {
        return fieldMap;
    }
}
