/*
 * Reads the source rows of a data-generation rule. buildSourceInput makes an ORM input on the
 * rule's source entity that selects each mapped source field under the number of its model field,
 * plus the bill id as sourcebillid. It takes the rows of the run's organisations and period
 * (through the fields mapped onto the model's organisation and period dimensions) that meet the
 * rule's filter condition. getGenerateDataX starts the job's dataset from that input.
 */
package kd.fi.pa.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enginealgox.model.business.GenerateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.GenerateRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.model.job.GenerateJobDTO;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;

public class PAGenerateRuleHelper {

    private static final String ALGO_KEY = "kd.fi.pa.rule.PAGenerateRuleHelper";

    /** The source bill id column of a generated row. */
    public static final String SOURCE_BILL_ID = "sourcebillid";

    private PAGenerateRuleHelper() {
    }

    public static DataSetX getGenerateDataX(JobSession jobSession, GenerateBusinessDTO businessDTO,
        GenerateJobDTO jobDTO) {
        return jobSession.fromInput(jobDTO.getSourceInputs());
    }

    /**
     * Rows are laid out as the rule's field map, in its order, then sourcebillid; a rule without a
     * source entity or without mapped fields is refused.
     */
    public static Input buildSourceInput(GenerateBusinessDTO businessDTO) {
        GenerateRuleConfigDTO ruleConfig = businessDTO.getGenerateRuleConfigDTO();
        Map<String, String> fieldMap = ruleConfig.getFieldMap();
        if (StringUtils.isBlank(ruleConfig.getSourceEntity()) || fieldMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("数据生成规则未设置来源单据或字段映射。",
                "PAGenerateRuleHelper_0", "fi-pa-business"));
        }
        List<String> selects = new ArrayList<>();
        fieldMap.forEach((target, source) -> selects.add(source + " as " + target));
        selects.add("id as " + SOURCE_BILL_ID);
        return new OrmInput(ALGO_KEY, ruleConfig.getSourceEntity(), String.join(",", selects),
            buildSourceFilters(businessDTO));
    }

    private static QFilter[] buildSourceFilters(GenerateBusinessDTO businessDTO) {
        GenerateRuleConfigDTO ruleConfig = businessDTO.getGenerateRuleConfigDTO();
        LogConfigDTO logConfig = businessDTO.getLogConfigDTO();
        AnalysisModelDimension modelDimension = businessDTO.getModelConfigDTO().getAnalysisModelDimension();
        List<QFilter> filters = new ArrayList<>();
        String orgField = sourceField(ruleConfig, modelDimension.getOrgDim());
        if (orgField != null && logConfig.getOrgIds() != null && !logConfig.getOrgIds().isEmpty()) {
            filters.add(new QFilter(orgField, "in", logConfig.getOrgIds()));
        }
        String periodField = sourceField(ruleConfig, modelDimension.getPeriodDim());
        if (periodField != null && logConfig.getPeriod() != null) {
            filters.add(new QFilter(periodField, "=", logConfig.getPeriod()));
        }
        if (StringUtils.isNotBlank(ruleConfig.getConditionJson())) {
            FilterCondition condition =
                SerializationUtils.fromJsonString(ruleConfig.getConditionJson(), FilterCondition.class);
            FilterBuilder builder =
                new FilterBuilder(EntityMetadataCache.getDataEntityType(ruleConfig.getSourceEntity()), condition);
            builder.buildFilter(false);
            if (builder.getQFilter() != null) {
                filters.add(builder.getQFilter());
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    private static String sourceField(GenerateRuleConfigDTO ruleConfig, Dimension dimension) {
        return dimension == null ? null : ruleConfig.getFieldMap().get(dimension.getNumber());
    }
}
