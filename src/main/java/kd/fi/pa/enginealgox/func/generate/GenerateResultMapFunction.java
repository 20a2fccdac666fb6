/*
 * Converts each source row of a data-generation run into a detail row of the analysis model. The
 * source row holds the rule's mapped fields under their model field numbers, then sourcebillid
 * (see PAGenerateRuleHelper). Mapped values are copied; a mapped dimension with no value (null,
 * 0 or blank) is an unknown member: the row keeps the unknown (default) value when the rule allows
 * it and is dropped otherwise. Unmapped dimensions and ordinary measures get their defaults, an
 * unmapped period dimension the run's period. Status, log and time fields are stamped as for a
 * compute run, with the generate data status and the source entity as source form; dimhash last.
 */
package kd.fi.pa.enginealgox.func.generate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.model.business.GenerateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.GenerateRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.rule.PAGenerateRuleHelper;
import kd.fi.pa.utils.AnalysisModelHashUtil;
import kd.fi.pa.utils.ModelUtil;

/**
 * 数据生成结果集合的函数类
 */
public class GenerateResultMapFunction extends MapFunction {

    private static final long serialVersionUID = -6080518470914379322L;

    private final PARowMetaBuilder rowMetaBuilder;

    private final PARowMetaBuilder resultRowMetaBuilder;

    /**
     * Passed to the default-value lookup, so the defaults depend on whether the model table uses
     * CK.
     */
    private final boolean useCk;

    private final boolean allowUnknown;

    private final PAIdCreator idCreator = new PAIdCreator();

    /**
     * One Date per function instance. createtime and createstamp are therefore the same for every
     * row this instance maps.
     */
    private final Date currentDate = new Date();

    private final Long executionLogId;

    private final Long ruleExecutionLogId;

    private final String sourceFormId;

    private final List<String> modelHashDimensionNumberList;

    /**
     * Dimensions that appear in the rule's field map. These are checked for unknown members in
     * map.
     */
    private final List<String> mappedDimensionList = new ArrayList<>();

    /**
     * Ordinary measures that appear in the rule's field map. These are defaulted only when null.
     */
    private final List<String> mappedMeasureList = new ArrayList<>();

    /** 未映射的维度（期间除外）与普通度量, 取默认值 */
    private final List<String> otherColumnNumberList = new ArrayList<>();

    /** 未映射的期间维度, 取执行期间; null when mapped */
    private final String periodField;

    /**
     * The run's period from the log config. It is written only when periodField is not null.
     */
    private final Long periodId;

    /**
     * periodField must be assigned before the dimension loop, because that loop uses it to keep
     * the unmapped period out of the default list. Example: dimensions org, period, account with
     * only account mapped give mapped [account], periodField "period" and other [org].
     */
    public GenerateResultMapFunction(RowMeta resultMeta, GenerateBusinessDTO businessDTO) {
        AnalysisModelConfigDTO modelConfigDTO = businessDTO.getModelConfigDTO();
        GenerateRuleConfigDTO ruleConfigDTO = businessDTO.getGenerateRuleConfigDTO();
        LogConfigDTO logConfigDTO = businessDTO.getLogConfigDTO();
        this.resultRowMetaBuilder = initResultRowMetaBuilder(resultMeta);
        this.rowMetaBuilder = new PARowMetaBuilder(buildSourceRowMeta(resultMeta, ruleConfigDTO));
        this.useCk = modelConfigDTO.getAnalysisModelTable().isUseCk();
        this.allowUnknown = ruleConfigDTO.isAllowUnknown();
        this.executionLogId = logConfigDTO.getExecutionLogId();
        this.ruleExecutionLogId = logConfigDTO.getRuleExecutionLogId();
        this.sourceFormId = ruleConfigDTO.getSourceEntity();

        AnalysisModelDimension modelDimension = modelConfigDTO.getAnalysisModelDimension();
        this.modelHashDimensionNumberList = modelDimension.getHashDimensionNumberList();
        Dimension periodDim = modelDimension.getPeriodDim();
        boolean periodUnmapped = periodDim != null && !ruleConfigDTO.getFieldMap().containsKey(periodDim.getNumber());
        this.periodField = periodUnmapped ? periodDim.getNumber() : null;
        this.periodId = logConfigDTO.getPeriod();
        for (String dim : modelDimension.getDimensionNumberList()) {
            if (ruleConfigDTO.getFieldMap().containsKey(dim)) {
                mappedDimensionList.add(dim);
            } else if (!dim.equals(periodField)) {
                otherColumnNumberList.add(dim);
            }
        }
        // Only ordinary measures are sorted here, so calculated measures are left as the
        // conversion leaves them.
        for (Measure measure : modelConfigDTO.getAnalysisModelMeasure().getOrdMeasureList()) {
            (ruleConfigDTO.getFieldMap().containsKey(measure.getNumber()) ? mappedMeasureList : otherColumnNumberList)
                .add(measure.getNumber());
        }
    }

    @Override
    public RowX map(RowX row) {
        // The input is read by the positions of buildSourceRowMeta. Incoming rows must be laid out
        // in the field map's key order, with sourcebillid last.
        PARowXProcessor result = resultRowMetaBuilder.createConversion(rowMetaBuilder.create(row));
        // The loop returns on the first unknown dimension when unknowns are not allowed, so the
        // later dimensions of a dropped row are not checked.
        for (String dim : mappedDimensionList) {
            if (isUnknown(result.getValue(dim))) {
                if (!allowUnknown) {
                    return null;
                }
                result.updateValue(dim, defaultValue(dim));
            }
        }
        // Only null is replaced here. A mapped measure of zero keeps its zero, unlike a dimension.
        for (String measure : mappedMeasureList) {
            if (result.getValue(measure) == null) {
                result.updateValue(measure, defaultValue(measure));
            }
        }
        // These columns are overwritten unconditionally, whatever the conversion put there.
        for (String column : otherColumnNumberList) {
            result.updateValue(column, defaultValue(column));
        }
        if (periodField != null) {
            result.updateValue(periodField, periodId);
        }
        // createstamp is currentDate in epoch milliseconds, so it matches createtime. summaryid
        // and execparentbillid are 0 because a generated row has no parent summary row.
        RowX generateRowX = result.updateValue("id", idCreator.getId())
            .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
            .updateValue("datastatus", DataStatusEnum.GENERATE.getLongCode())
            .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode()).updateValue("del", 1L)
            .updateValue("offstatus", 0L).updateValue("situationtype", 0L).updateValue("createtime", currentDate)
            .updateValue("summaryid", 0L).updateValue("sourceformid", sourceFormId)
            .updateValue("execlogid", executionLogId).updateValue("subexeclogid", ruleExecutionLogId)
            .updateValue("execparentbillid", 0L).updateValue("createstamp", currentDate.getTime()).getRowX();
        // The hash is set through its index on the finished RowX, after every default and stamp,
        // so it sees the final dimension values.
        int index = result.getRowMeta().getFieldIndex("dimhash", false);
        if (index >= 0) {
            generateRowX.set(index, AnalysisModelHashUtil.calculateDimHash(result.getRowMeta(), generateRowX,
                this.modelHashDimensionNumberList));
        }
        return generateRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMetaBuilder.getRowMeta();
    }

    /**
     * The type comes from the result meta, so a column is defaulted by the type it is written
     * with.
     */
    private Object defaultValue(String column) {
        return ModelUtil.getDataTypeDefaultValue(getResultRowMeta().getField(column).getDataType(), useCk);
    }

    /**
     * A Number is unknown when its long value is 0. For example, 0L and a BigDecimal 0.4 both
     * count as unknown, and so does a blank string such as "  ". The string "0" is not unknown,
     * because it is neither a Number nor blank.
     */
    private static boolean isUnknown(Object value) {
        return value == null || value instanceof Number && ((Number) value).longValue() == 0L
            || value.toString().trim().isEmpty();
    }

    /** The mapped model fields in the rule's order, typed as in the result, then sourcebillid. */
    private RowMeta buildSourceRowMeta(RowMeta resultMeta, GenerateRuleConfigDTO ruleConfigDTO) {
        List<Field> fields = new ArrayList<>();
        // A target that is not in the result meta is still given a column, typed String, so that
        // the positions stay aligned with the incoming row.
        for (String target : ruleConfigDTO.getFieldMap().keySet()) {
            fields.add(resultMeta.getFieldIndex(target, false) >= 0 ? resultMeta.getField(target)
                : new Field(target, DataType.StringType));
        }
        // Always the last column, matching where the source rows carry the source bill id.
        fields.add(new Field(PAGenerateRuleHelper.SOURCE_BILL_ID, DataType.LongType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * The added fields follow the fields of the result meta.
     */
    private PARowMetaBuilder initResultRowMetaBuilder(RowMeta resultRowMeta) {
        return new PARowMetaBuilder(resultRowMeta).addFields(new Field("summaryid", DataType.LongType),
            new Field(PAGenerateRuleHelper.SOURCE_BILL_ID, DataType.LongType),
            new Field("sourceformid", DataType.StringType), new Field("execlogid", DataType.LongType),
            new Field("subexeclogid", DataType.LongType), new Field("execparentbillid", DataType.LongType),
            new Field("createstamp", DataType.LongType), new Field("collectstatus", DataType.LongType),
            new Field("datastatus", DataType.LongType), new Field("operationstatus", DataType.LongType),
            new Field("del", DataType.LongType), new Field("offstatus", DataType.LongType),
            new Field("situationtype", DataType.LongType), new Field("dimhash", DataType.StringType),
            new Field("createtime", DataType.DateType));
    }
}
