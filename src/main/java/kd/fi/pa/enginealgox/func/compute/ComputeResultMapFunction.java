/*
 * Converts each source row of a compute rule run into a row of the analysis model's result layout.
 * The constructor reads the model, log and compute-rule configs once from the business DTO. It
 * builds the result row meta with fixed bookkeeping fields appended, and works out which
 * dimensions and measures must be reset to defaults. For every row, map converts it into the
 * result layout, sets the account dimension to the rule's result account, resets those other
 * columns, stamps the status, log and time fields, and fills dimhash last. All of this state is
 * fixed at construction, so every row from one instance shares the same creation time and log IDs.
 */
package kd.fi.pa.enginealgox.func.compute;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.engine.model.ComputeRule;
import kd.fi.pa.enginealgox.model.business.ComputeBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.utils.AnalysisModelHashUtil;
import kd.fi.pa.utils.ModelUtil;

/**
 * 计算结果集合的函数类
 */
public class ComputeResultMapFunction extends MapFunction {

    private static final long serialVersionUID = 3503335886982594074L;

    /** 源集合的RowMeta构建器 */
    private final PARowMetaBuilder rowMetaBuilder;

    /** 结果集合的RowMeta构建器 */
    private final PARowMetaBuilder resultRowMetaBuilder;

    /** 是否使用了ck */
    private final boolean useCk;

    /** ID构造器 */
    private final PAIdCreator idCreator;

    /** 当前时间 */
    private final Date currentDate;

    /** 执行日志ID */
    private final Long executionLogId;

    /** 规则执行日志ID */
    private final Long ruleExecutionLogId;

    /** 需要计算HASH的维度编码集合 */
    private final List<String> modelHashDimensionNumberList;

    /** 科目维度编码 */
    private final String accountField;

    /** 计算规则上配置的结果科目 */
    private final Long resultAccountId;

    /** 计算规则计算到的结果度量编码 */
    private final String resultMeasureNumber;

    /** 根据模型、源集合、结果度量去扩展补齐维度和度量字段 */
    private final List<String> otherColumnNumberList;

    /**
     * Reads every config value once here, so map does no config lookups per row; the business DTO
     * must already hold the model, log and compute-rule configs.
     */
    public ComputeResultMapFunction(RowMeta rowMeta, RowMeta resultMeta, ComputeBusinessDTO businessDTO) {
        // 获取到模型配置DTO
        AnalysisModelConfigDTO modelConfigDTO = businessDTO.getModelConfigDTO();
        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        // The appended bookkeeping fields must exist in the result meta, because map writes each
        // of them by name.
        this.resultRowMetaBuilder = initResultRowMetaBuilder(resultMeta);
        // 获取到是否使用CK
        this.useCk = modelConfigDTO.getAnalysisModelTable().isUseCk();

        this.idCreator = new PAIdCreator();

        // Taken once, so createtime and createstamp are identical for every row this instance
        // produces.
        this.currentDate = new Date();

        LogConfigDTO logConfigDTO = businessDTO.getLogConfigDTO();
        this.executionLogId = logConfigDTO.getExecutionLogId();
        this.ruleExecutionLogId = logConfigDTO.getRuleExecutionLogId();

        // 获取需要计算HASH的维度编码集合
        AnalysisModelDimension modelDimension = modelConfigDTO.getAnalysisModelDimension();
        this.modelHashDimensionNumberList = modelDimension.getHashDimensionNumberList();

        ComputeRule computeRule = businessDTO.getComputeRuleConfigDTO().getComputeRule();
        this.accountField = modelDimension.getAccountDim().getNumber();
        // A rule without a result account writes 0L into the account field of every row.
        this.resultAccountId = null != computeRule.getResultAccount() ? computeRule.getResultAccount().getLong("id") : 0L;
        // The rule must carry a result measure; its number is read directly and later compared
        // against every model measure.
        this.resultMeasureNumber = computeRule.getResultMeasure().getString("number");

        // 获取到不属于源集合字段的维度（科目除外）与结果度量以外的度量
        Set<String> sourceFields = Stream.of(rowMeta.getFieldNames()).collect(Collectors.toSet());
        // Only model dimensions absent from the source row are reset. The account is excluded
        // because map sets it from the rule. Example: model dimensions [org, account, product,
        // customer] and source fields [org, account, product, amount] leave only customer.
        Stream<String> otherDims = modelDimension.getDimensionNumberList().stream()
                .filter(t -> !sourceFields.contains(t) && !t.equals(accountField));
        // Every ordinary measure except the result measure is reset, so only the computed measure
        // keeps the source value. Example: measures [amount, qty] with result measure amount leave
        // qty.
        Stream<String> otherMeasures = modelConfigDTO.getAnalysisModelMeasure().getOrdMeasureList().stream()
                .map(Measure::getNumber).filter(t -> !resultMeasureNumber.equals(t));
        // The two streams are consumed here exactly once; the resulting list is what map walks for
        // every row.
        this.otherColumnNumberList = Stream.concat(otherDims, otherMeasures).collect(Collectors.toList());
    }

    @Override
    public RowX map(RowX row) {
        // Wraps the incoming row with the source meta so that createConversion can copy values by
        // field name into the result layout.
        PARowXProcessor sourceRowXProcessor = this.rowMetaBuilder.create(row);
        // 生成明细ID
        long detailId = idCreator.getId();

        // 获取到转换后的行集合
        PARowXProcessor resultRowXProcessor = this.resultRowMetaBuilder.createConversion(sourceRowXProcessor);

        // 更新指定的【科目、维度、度量】字段的数据
        resultRowXProcessor.updateValue(accountField, this.resultAccountId);

        // Each listed column must exist in the result meta, since its data type is read to choose
        // the default value; useCk changes which default ModelUtil returns.
        RowMeta resultMeta = resultRowXProcessor.getRowMeta();
        for (String column : otherColumnNumberList) {
            resultRowXProcessor.updateValue(column, ModelUtil.getDataTypeDefaultValue(resultMeta
                .getField(column).getDataType(), this.useCk));
        }

        // 更新指定的默认字段的数据
        RowX generateRowX = resultRowXProcessor.updateValue("id", detailId)
                .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                .updateValue("datastatus", DataStatusEnum.COMPUTE.getLongCode())
                .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode()).updateValue("del", 1L)
                .updateValue("offstatus", 0L).updateValue("situationtype", 0L).updateValue("createtime", currentDate)
                .updateValue("summaryid", 0L).updateValue("sourceformid", " ").updateValue("sourcebillid", 0L)
                .updateValue("execlogid", executionLogId).updateValue("subexeclogid", ruleExecutionLogId)
                .updateValue("execparentbillid", 0L).updateValue("createstamp", currentDate.getTime()).getRowX();

        // 计算DIMHASH
        int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
        // Done after all other updates, so the hash covers the rule's account value and the reset
        // defaults; a negative index means the result meta has no dimhash field and the hash is
        // skipped.
        if (index >= 0) {
            generateRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(), generateRowX,
                this.modelHashDimensionNumberList));
        }
        // The same RowX the processor was updating, now with dimhash set when present.
        return generateRowX;
    }

    /**
     * Includes the appended bookkeeping fields, so the output dataset's meta matches the rows map
     * returns.
     */
    public RowMeta getResultRowMeta() {
        return resultRowMetaBuilder.getRowMeta();
    }

    /**
     * 初始化结果RowMeta构造器
     * 
     * @param resultRowMeta
     *            结果行元信息
     * @return {@link PARowMetaBuilder}
     */
    private PARowMetaBuilder initResultRowMetaBuilder(RowMeta resultRowMeta) {
        // These names and types must match the updateValue keys in map; dimhash is a string
        // because calculateDimHash's result is stored there.
        Field summaryIdField = new Field("summaryid", DataType.LongType);
        Field sourceBillIdField = new Field("sourcebillid", DataType.LongType);
        Field sourceFormIdField = new Field("sourceformid", DataType.StringType);
        Field execLogIdField = new Field("execlogid", DataType.LongType);
        Field subExecLogIdField = new Field("subexeclogid", DataType.LongType);
        Field execParentBillId = new Field("execparentbillid", DataType.LongType);
        Field createStamp = new Field("createstamp", DataType.LongType);
        Field collectStatus = new Field("collectstatus", DataType.LongType);
        Field dataStatus = new Field("datastatus", DataType.LongType);
        Field operationStatus = new Field("operationstatus", DataType.LongType);
        Field delStatus = new Field("del", DataType.LongType);
        Field offStatus = new Field("offstatus", DataType.LongType);
        Field situationType = new Field("situationtype", DataType.LongType);
        Field dimHash = new Field("dimhash", DataType.StringType);
        Field createTime = new Field("createtime", DataType.DateType);
        return new PARowMetaBuilder(resultRowMeta).addFields(summaryIdField, sourceBillIdField, sourceFormIdField,
            execLogIdField, subExecLogIdField, execParentBillId, createStamp, collectStatus, dataStatus,
            operationStatus, delStatus, offStatus, situationType, dimHash, createTime);
    }

}
