/*
 * Built once per job from the input row meta, the receiver groups and a tail difference processor,
 * it derives the result meta, the allocation measures with their precisions and the measures to
 * zero. For each sender row it looks up the receiver group and splits every allocation measure by
 * the receivers' rates. It then emits one row per receiver: a copy of the sender with the
 * receiver's dimension values and shares laid over it and the bookkeeping fields stamped. A sender
 * whose group is empty emits nothing.
 */
package kd.fi.pa.enginealgox.func.allocation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.engine.executor.allocation.LastReceiverTailDifferenceProcessor;
import kd.fi.pa.engine.executor.allocation.ShareRateExecutor;
import kd.fi.pa.engine.executor.allocation.TailDifferenceProcessor;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.job.AllocationJobDTO;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.utils.AnalysisModelHashUtil;
import kd.fi.pa.utils.ModelUtil;

/**
 * 面分: splits each sender row over the receivers of its related group. Every receiver gets one
 * detail row: the sender's values with the receiver's dimension values, each allocation measure
 * holding the receiver's share (rounded to the measure's precision, the tail difference processor
 * making the shares add up to the sender's value) and the other measures, calculated ones included,
 * zero.
 */
public class AllocationDetailFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = -7361552804186093127L;

    private final PARowMetaBuilder rowMetaBuilder;

    private final PARowMetaBuilder resultRowMetaBuilder;

    private final ReceiverRelateGroupWrapper receiverRelateGroupWrapper;

    private final TailDifferenceProcessor tailDifferenceProcessor;

    /** 分摊度量编码 - 精度; the other measures are zero on receiver rows */
    private final Map<String, Integer> allocationMeasureScales = new LinkedHashMap<>(8);

    private final List<String> otherMeasureNumbers;

    private final List<String> hashDimensionNumberList;

    /**
     * One id generator per function instance supplies the id of each emitted row.
     */
    private final PAIdCreator idCreator = new PAIdCreator();

    /**
     * Fixed at construction, so every row this instance emits shares one createtime and
     * createstamp.
     */
    private final Date currentDate = new Date();

    private final Long executionLogId;

    private final Long ruleExecutionLogId;

    private final boolean useCk;

    public AllocationDetailFlatMapFunction(RowMeta rowMeta, AllocationBusinessDTO businessDTO,
            AllocationJobDTO jobDTO, ReceiverRelateGroupWrapper receiverRelateGroupWrapper,
            TailDifferenceProcessor tailDifferenceProcessor) {
        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        // Starts from the input meta, so every sender field carries over, then adds the
        // bookkeeping fields that are set on each detail row.
        this.resultRowMetaBuilder = new PARowMetaBuilder(rowMeta);
        for (String field : new String[]{"summaryid", "sourcebillid", "execlogid", "subexeclogid", "execparentbillid",
            "createstamp", "collectstatus", "datastatus", "operationstatus", "del", "offstatus", "situationtype"}) {
            resultRowMetaBuilder.addFields(new Field(field, DataType.LongType));
        }
        resultRowMetaBuilder.addFields(new Field("sourceformid", DataType.StringType),
            new Field("dimhash", DataType.StringType), new Field("createtime", DataType.DateType));
        this.receiverRelateGroupWrapper = receiverRelateGroupWrapper;
        // without a processor the receivers keep their order and the last one takes the difference
        this.tailDifferenceProcessor = tailDifferenceProcessor != null ? tailDifferenceProcessor
            : new LastReceiverTailDifferenceProcessor();
        AnalysisModelConfigDTO modelConfigDTO = businessDTO.getModelConfigDTO();
        List<String> allocationMeasures = businessDTO.getAllocationRuleConfigDTO().getAllocationMeasureNumberList();
        List<Measure> ordMeasures = modelConfigDTO.getAnalysisModelMeasure().getOrdMeasureList();
        // Scales follow the model's ordinary measure order; an allocation measure number that is
        // no ordinary measure of the model gets no share.
        for (Measure measure : ordMeasures) {
            if (allocationMeasures.contains(measure.getNumber())) {
                allocationMeasureScales.put(measure.getNumber(), measure.getPrecision());
            }
        }
        // Ordinary and calculated measures that are not allocated are zeroed, but only those the
        // input row meta holds.
        this.otherMeasureNumbers = Stream.concat(ordMeasures.stream(),
                modelConfigDTO.getAnalysisModelMeasure().getCalcMeasureList().stream()).map(Measure::getNumber)
            .filter(t -> !allocationMeasureScales.containsKey(t) && rowMeta.getFieldIndex(t, false) >= 0)
            .collect(Collectors.toList());
        this.hashDimensionNumberList = modelConfigDTO.getAnalysisModelDimension().getHashDimensionNumberList();
        this.executionLogId = businessDTO.getLogConfigDTO().getExecutionLogId();
        this.ruleExecutionLogId = businessDTO.getLogConfigDTO().getRuleExecutionLogId();
        this.useCk = modelConfigDTO.getAnalysisModelTable().isUseCk();
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        PARowXProcessor sender = rowMetaBuilder.create(row);
        // The key is built from the sender's own values of the related dimensions, so it must
        // match how the receivers were grouped.
        List<Map<String, String>> receivers = receiverRelateGroupWrapper.getReceivers(sender::getValue);
        if (receivers.isEmpty()) {
            return;
        }
        // Each receiver carries its rate as decimal text under the RATE key; this list stays
        // index-aligned with the receivers.
        List<BigDecimal> rates = receivers.stream().map(t -> new BigDecimal(t.get(ShareRateExecutor.RATE)))
            .collect(Collectors.toList());
        Map<String, BigDecimal[]> shares = new LinkedHashMap<>(allocationMeasureScales.size() * 2);
        allocationMeasureScales.forEach((measure, scale) -> {
            Object value = sender.getValue(measure);
            // A null measure value is split as zero.
            BigDecimal amount = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
            // split returns one share per rate at the measure's scale; share i belongs to receiver
            // i.
            shares.put(measure, tailDifferenceProcessor.split(amount, rates, scale));
        });
        RowMeta resultMeta = resultRowMetaBuilder.getRowMeta();
        for (int i = 0; i < receivers.size(); i++) {
            // Each receiver row starts from a new conversion of the sender, so values set for one
            // receiver are not carried into the next.
            PARowXProcessor result = resultRowMetaBuilder.createConversion(sender);
            for (Map.Entry<String, String> dimValue : receivers.get(i).entrySet()) {
                int index = resultMeta.getFieldIndex(dimValue.getKey(), false);
                // The rate entry and any dimensions missing from the result meta are skipped.
                if (index >= 0 && !ShareRateExecutor.RATE.equals(dimValue.getKey())) {
                    result.updateValue(dimValue.getKey(), toValue(resultMeta.getField(index).getDataType(), dimValue.getValue()));
                }
            }
            for (Map.Entry<String, BigDecimal[]> share : shares.entrySet()) {
                // Overwrites the sender's full amount with this receiver's share.
                result.updateValue(share.getKey(), share.getValue()[i]);
            }
            for (String measure : otherMeasureNumbers) {
                result.updateValue(measure, BigDecimal.ZERO);
            }
            // Each row gets a new id and is marked as an allocation detail, with the run's log ids
            // and zero for the source links.
            RowX detail = result.updateValue("id", idCreator.getId())
                .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                .updateValue("datastatus", DataStatusEnum.ALLOCATE.getLongCode())
                .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode()).updateValue("del", 1L)
                .updateValue("offstatus", 0L).updateValue("situationtype", 0L).updateValue("createtime", currentDate)
                .updateValue("summaryid", 0L).updateValue("sourceformid", " ").updateValue("sourcebillid", 0L)
                .updateValue("execlogid", executionLogId).updateValue("subexeclogid", ruleExecutionLogId)
                .updateValue("execparentbillid", 0L).updateValue("createstamp", currentDate.getTime()).getRowX();
            // Hashed last, after the receiver's dimension values are in place, so the hash
            // reflects the receiver's dimensions rather than the sender's.
            result.updateValue("dimhash", AnalysisModelHashUtil.calculateDimHash(resultMeta, detail, hashDimensionNumberList));
            collector.collect(detail);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMetaBuilder.getRowMeta();
    }

    private Object toValue(DataType dataType, String value) {
        // The text "null" stands for no value and maps to the field type's empty value; "42" on a
        // long field becomes 42L, and non-numeric text there makes Long.valueOf throw.
        if ("null".equals(value)) {
            return ModelUtil.getDataTypeDefaultValue(dataType, useCk);
        }
        return dataType == DataType.LongType ? (Object) Long.valueOf(value) : value;
    }
}
