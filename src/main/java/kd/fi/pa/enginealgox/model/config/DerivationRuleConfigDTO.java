/*
 * Turns a derivation rule into ready-to-use data for execution, based on its derivation mode.
 * Mapping-relationship and mapping-table modes each get their own DTO built from the rule. Custom
 * mode builds one map per custom entry row, keyed by the row's seq. Each map holds the compiled
 * filter script, the fields the filter reads, the source and target dimension numbers, and a
 * default value for the target. Only the fields for the active mode are filled; the rest stay null
 * or zero, and a null rule leaves them all unset.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.util.ScriptBuilder;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.derivation.MappingRelationDTO;
import kd.fi.pa.enginealgox.model.derivation.MappingTableDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.PAUtil;

/**
 * 衍生规则的单配置
 * 
 */
public class DerivationRuleConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = 7476251981370749246L;

    private static final Log logger = LogFactory.getLog(DerivationRuleConfigDTO.class);

    /** 衍生规则 */
    private final DerivationRule derivationRule;

    /** 衍生模式 */
    private String derivationMode = null;

    /** 自定义分录的条数 */
    private int customEntryCount = 0;

    /** 自定义的分录MAP */
    private Map<String, Map<String, Object>> customEntryMap = null;

    /** 映射关系的单配置 */
    private MappingRelationDTO mappingRelationDTO;

    /** 映射表的单配置 */
    private MappingTableDTO mappingTableDTO;

    public DerivationRuleConfigDTO(DerivationRule derivationRule) {
        this.derivationRule = derivationRule;
        // A null rule skips initialisation, so the mode, entry map and both DTOs stay null and the
        // count stays zero.
        if (derivationRule != null) {
            initConfig();
        }
    }

    @Override
    public final void initConfig() {
        initRuleBasic();
    }

    /**
     * 初始化衍生规则信息
     */
    private void initRuleBasic() {
        this.derivationMode = derivationRule.getDerivationMode();
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        // Modes other than the three handled leave all derived fields unset.
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_RELATIONSHIP:
                this.mappingRelationDTO = new MappingRelationDTO(derivationRule);
                break;
            case DERIVATION_MAPPING_TABLE:
                this.mappingTableDTO = new MappingTableDTO(derivationRule);
                break;
            case DERIVATION_CUSTOM:
            	processCustom();
                break;
            default:
                break;
        }
    }

    /**
     * 自定义模式生成
     */
    private void processCustom() {
        // The dimension map comes from the rule's analysis model, and the filter scripts are built
        // against that model's summary entity.
        DynamicObject analysisModelDy = this.derivationRule.getAnalysisModel();
        Map<String, Set<String>> newCustomDimMap = createCustomDimMap(analysisModelDy.getLong("id"));
        DynamicObjectCollection customEntryEntity = this.derivationRule.getCustomEntryEntity();
        int customEntryEntityRowCount = customEntryEntity.getRowCount();
        String summaryEntityNumber = new AnalysisModelTable(analysisModelDy).buildSummaryEntityNum();
        Map<String, Map<String, Object>> newCustomEntryMap = createCustomEntryMap(customEntryEntity, summaryEntityNumber,
            newCustomDimMap);
        // The raw row count, including rows that createCustomEntryMap later skips, so it can
        // exceed the size of customEntryMap.
        this.customEntryCount = customEntryEntityRowCount;
        this.customEntryMap = newCustomEntryMap;
    }

    /**
     * Groups dimension field paths by dimension number. Example: {org, product.number,
     * product.name} gives {org=[], product=[number, name]}. Splitting with limit 2 keeps any
     * further dots in the field part, so a.b.c gives key a with field b.c.
     */
    private Map<String, Set<String>> createCustomDimMap(Long analysisModelId) {
        Set<String> dimFieldSet = PAAnalysisModelHelper.getDimFieldSet(analysisModelId);
        Set<String> dimPkFieldSet = PAAnalysisModelHelper.getDimPkFieldSet(dimFieldSet);
        // Adds the key fields into the set returned by the helper, so both kinds are grouped in
        // the one pass below.
        dimFieldSet.addAll(dimPkFieldSet);

        Map<String, Set<String>> newCustomDimMap = new HashMap<>(8);
        for (String dimField : dimFieldSet) {
            if (dimField.contains(".")) {
                String[] split = dimField.split("\\.", 2);
                String dimNumber = split[0];
                String dimFieldNumber = split[1];
                if (newCustomDimMap.containsKey(dimNumber)) {
                    Set<String> curDimFieldSet = newCustomDimMap.get(dimNumber);
                    curDimFieldSet.add(dimFieldNumber);
                    continue;
                }
                Set<String> newDimFieldSet = new HashSet<>();
                newDimFieldSet.add(dimFieldNumber);
                newCustomDimMap.put(dimNumber, newDimFieldSet);
                continue;
            }
            newCustomDimMap.put(dimField, new HashSet<>());
        }
        return newCustomDimMap;
    }

    /**
     * Returns seq to entry data for each row that has both a parseable filter and a target
     * dimension; other rows are left out entirely.
     */
    private Map<String, Map<String, Object>> createCustomEntryMap(DynamicObjectCollection customEntryEntity,
        String entityNumber, Map<String, Set<String>> newCustomDimMap) {

        Map<String, Map<String, Object>> newCustomEntryMap = new HashMap<>(8);
        // Metadata of the summary entity, which ScriptBuilder needs to resolve the filter's field
        // names.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (DynamicObject customEntryDy : customEntryEntity) {
            // 分录行号
            int seq = customEntryDy.getInt("seq");
            Map<String, Object> dataMap = new HashMap<>();

            // 过滤条件的javascript脚本
            String conditionJson = customEntryDy.getString("filterconditionjson_tag");
            // Rows with no filter json produce no entry at all, not an entry without a script.
            if (StringUtils.isEmpty(conditionJson)) {
                continue;
            }
            FilterCondition filterCondition =
                SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            if (filterCondition == null) {
                continue;
            }
            // The script is computed before the target dimension is checked, so it is discarded
            // for rows that are skipped below.
            ScriptBuilder scriptBuilder = new ScriptBuilder(mainEntityType, filterCondition);
            ScriptBuilder.ValueAndDesc valueAndDesc = scriptBuilder.buildScript();
            String scriptStr = valueAndDesc.getValue();
            dataMap.put("scriptStr", scriptStr);

            // 过滤字段
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            Set<String> fieldNameSet = new HashSet<>(filterRowList.size());
            // Collects every field the filter reads, so the filter's input fields are known for
            // each entry.
            for (SimpleFilterRow filterRow : filterRowList) {
                String fieldName = filterRow.getFieldName();
                fieldNameSet.add(fieldName);
                String compareType = filterRow.getCompareType();
                // For these compare types the first filter value is also added to the set as a
                // field name. For example, a row on org whose value is product adds both org and
                // product.
                if (StringUtils.equals("-1", compareType) || StringUtils.equals("-2", compareType)) {// 左右比较特殊处理
                    List<FilterValue> valueList = filterRow.getValue();
                    if (valueList == null || valueList.isEmpty()) {
                        continue;
                    }
                    FilterValue filterValue = valueList.get(0);
                    fieldNameSet.add((String)filterValue.getValue());
                }
            }
            dataMap.put("fieldNameSet", fieldNameSet);

            // 源维度
            DynamicObject sourceDimDy = customEntryDy.getDynamicObject("sourcedim");
            // The source dimension is optional; without it the entry simply has no sourceDimNumber
            // key.
            if (sourceDimDy != null) {
                String sourceDimNumber = sourceDimDy.getString("number");
                dataMap.put("sourceDimNumber", sourceDimNumber);
            }

            // 目标维度
            DynamicObject targetDimDy = customEntryDy.getDynamicObject("targetdim");
            // Without a target dimension the row is skipped, since there is nothing to derive
            // into.
            if (targetDimDy == null) {
                continue;
            }
            String targetDimNumber = targetDimDy.getString("number");
            dataMap.put("targetDimNumber", targetDimNumber);

            // 维度类型、默认值
            String dimensionType = targetDimDy.getString("dimensiontype");
            String defaultTextValue = customEntryDy.getString("defaulttextvalue");

            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
            switch (dimensionTypeEnum) {
                case DATABASE:// 基础资料||辅助资料
                case ASSISTANTDATA:
                    // 判断是否选择辅助资料的类型，通过不同的类型设置不同的默认值
                    DynamicObject dimensionSourceDy = targetDimDy.getDynamicObject("dimensionsource");
                    // A target dimension without a configured dimension source falls back to the
                    // bos_assistantdata_detail entity.
                    String dimensionSource =
                        dimensionSourceDy != null ? dimensionSourceDy.getString("number") : "bos_assistantdata_detail";

                    // The data type decides whether the default text is treated as a long primary
                    // key or passed on as text.
                    DataType dimDataType = ModelUtil.getDimDataType(dimensionType, dimensionSource);

                    logger.info("构建自定义分录map - entityNumber is " + entityNumber + ", "
                        + "dimDataType = " + dimDataType + ", dimensionSource = " + dimensionSource);
                    if (StringUtils.isNotEmpty(defaultTextValue)) {
                        // The target dimension's subfields from the dimension map; a null or empty
                        // set makes expandDefaultValue load only id.
                        Set<String> fieldSet = newCustomDimMap.get(targetDimNumber);
                        // 如果DimDataType是长整型的话
                        if (dimDataType == DataType.LongType) {
                            // Text that cannot be converted becomes 0L, and a record is still
                            // looked up with that key.
                            Long longDefaultTextValue = PAUtil.safeToLong(defaultTextValue);
                            if (longDefaultTextValue == null) {
                                longDefaultTextValue = 0L;
                            }
                            logger.info("构建自定义分录map - dimDataType is " + dimDataType.getName()
                                + ", longDefaultTextValue = " + longDefaultTextValue);

                            // The default becomes a field-to-value map, or null when no record
                            // with that key is found.
                            Map<String, Object> defaultValueMap =
                                expandDefaultValue(longDefaultTextValue, dimensionSource, fieldSet);
                            dataMap.put("defaultValue", defaultValueMap);
                        }
                        // 数据类型是文本型
                        else {
                            logger.info("构建自定义分录map - dimDataType is  " + dimDataType.getName()
                                + ",  defaultTextValue = " + defaultTextValue);
                            Map<String, Object> defaultValueMap =
                                expandDefaultValue(defaultTextValue, dimensionSource, fieldSet);
                            dataMap.put("defaultValue", defaultValueMap);
                        }
                    } else {// 如果默认值是空时
                        // 辅助资料 的有些默认值是 long型
                        if (dimDataType == DataType.LongType) {
                            // An empty default becomes 0L for long-typed dimensions and a single
                            // space otherwise. Across all cases, defaultValue can therefore be a
                            // map, a Long, a String or null.
                            dataMap.put("defaultValue", 0L);
                        } else {
                            dataMap.put("defaultValue", " ");
                        }
                    }
                    break;
                // For these types the default text is stored as is, with no lookup.
                case OTHER:// 既不是辅助资料又不是基础资料
                case DENUMS:// 枚举
                    if (StringUtils.isNotEmpty(defaultTextValue)) {
                        dataMap.put("defaultValue", defaultTextValue);
                    } else {
                        dataMap.put("defaultValue", " ");
                    }
                    break;
                // Other dimension types get no defaultValue key, but the entry is still stored.
                default:
                    break;
            }
            // Keyed by seq as text; two rows with the same seq keep only the later one.
            newCustomEntryMap.put(String.valueOf(seq), dataMap);
        }
        return newCustomEntryMap;
    }

    /**
     * Loads one record of entityNumber by pkId with only the fields in fieldSet, and returns field
     * to value. Example: fieldSet {number, name} selects "number,name". Multilingual values are
     * reduced to their locale value, so every map value is a plain value.
     */
    private Map<String, Object> expandDefaultValue(Object pkId, String entityNumber, Set<String> fieldSet) {
        if (fieldSet == null || fieldSet.isEmpty()) {
            // An immutable singleton set; it is only read below.
            fieldSet = Collections.singleton("id");
        }
        String selectFields = String.join(",", fieldSet);
        DynamicObject defaultDy = BusinessDataServiceHelper.loadSingleFromCache(pkId, entityNumber, selectFields);
        // A missing record returns null rather than an empty map, and that null is stored as the
        // entry's default.
        if (defaultDy == null) {
            return null;
        }
        Map<String, Object> defaultMap = new HashMap<>(fieldSet.size());
        for (String field : fieldSet) {
            Object defaultValue = defaultDy.get(field);
            if (defaultValue instanceof OrmLocaleValue) {
                defaultMap.put(field, ((OrmLocaleValue)defaultValue).getLocaleValue());
                continue;
            }
            defaultMap.put(field, defaultValue);
        }
        return defaultMap;
    }

    public DerivationRule getDerivationRule() {
        return derivationRule;
    }

    public String getDerivationMode() {
        return derivationMode;
    }

    public int getCustomEntryCount() {
        return customEntryCount;
    }

    public Map<String, Map<String, Object>> getCustomEntryMap() {
        return customEntryMap;
    }

    public MappingRelationDTO getMappingRelationDTO() {
        return mappingRelationDTO;
    }

    public MappingTableDTO getMappingTableDTO() {
        return mappingTableDTO;
    }
}
