/*
 * Expands one summary row into two output rows. A single processor lays the input row out in the
 * wider result meta, and the derivation processor fills the target values into it once. The row is
 * then emitted twice. The first emit is a copy, taken before the id and status fields are
 * overwritten, so it keeps the summary row's own id. The same processor is then restamped and
 * emitted as the new DETAIL row. The id creator and both log ids belong to the function instance
 * and are shared by every row it maps.
 */
package kd.fi.pa.enginealgox.func.derivation;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.engine.executor.derivation.DerivationProcessor;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * Expands each summary row into two rows holding the derived target values: a DETAIL row, new to
 * the detail table (new id, summaryid the summary row's id, derivation status and run log ids,
 * dimension hash), and a COLLECT row, the summary row itself (same id), which an AP model writes
 * back over the summary row.
 */
public class DerivationDetailFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = 2678301764932156873L;

    private final PARowMetaBuilder rowMetaBuilder;

    private final PARowMetaBuilder resultRowMetaBuilder;

    private final DerivationProcessor derivationProcessor;

    private final PAIdCreator idCreator = new PAIdCreator();

    private final Long executionLogId;

    private final Long ruleExecutionLogId;

    private final List<String> hashDimensionNumberList;

    public DerivationDetailFlatMapFunction(RowMeta rowMeta, DerivationBusinessDTO derivationBusinessDTO,
        DerivationProcessor derivationProcessor) {
        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        // The result meta is the input meta plus the eight columns the DETAIL row needs.
        // getResultRowMeta reports this wider meta, so both emitted rows share one layout.
        this.resultRowMetaBuilder = new PARowMetaBuilder(rowMeta).addFields(new Field("summaryid", DataType.LongType),
            new Field("collectstatus", DataType.LongType), new Field("datastatus", DataType.LongType),
            new Field("operationstatus", DataType.LongType), new Field("execlogid", DataType.LongType),
            new Field("subexeclogid", DataType.LongType), new Field("createtime", DataType.DateType),
            new Field("dimhash", DataType.StringType));
        this.derivationProcessor = derivationProcessor;
        // The log ids are read once, here. Every DETAIL row from this instance carries the same
        // run log id and rule log id.
        LogConfigDTO logConfigDTO = derivationBusinessDTO.getLogConfigDTO();
        this.executionLogId = logConfigDTO.getExecutionLogId();
        this.ruleExecutionLogId = logConfigDTO.getRuleExecutionLogId();
        this.hashDimensionNumberList =
            derivationBusinessDTO.getModelConfigDTO().getAnalysisModelDimension().getHashDimensionNumberList();
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        PARowXProcessor detail = resultRowMetaBuilder.createConversion(rowMetaBuilder.create(row));
        // Derivation writes into the widened row before either emit, so the COLLECT row and the
        // DETAIL row both hold the derived values.
        derivationProcessor.derive(detail);
        // Read before the id is replaced below. It becomes the DETAIL row's summaryid, which links
        // the detail row back to its summary row.
        Object summaryId = detail.getValue("id");
        detail.updateValue("collectstatus", PACollectStatusEnum.COLLECT.getLongCode());
        // The copy is required because the same RowX is updated again for the DETAIL row. Without
        // it, the collected row would share those later updates and lose its summary id and
        // COLLECT status.
        collector.collect(detail.getRowX().copy());

        detail.updateValue("id", idCreator.getId()).updateValue("summaryid", summaryId)
            .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
            .updateValue("datastatus", DataStatusEnum.DERIVE.getLongCode())
            .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
            .updateValue("execlogid", executionLogId).updateValue("subexeclogid", ruleExecutionLogId)
            .updateValue("createtime", new Date());
        // Computed last, after every stamped field, over the model's hash dimensions. Only the
        // DETAIL row gets dimhash set here.
        detail.updateValue("dimhash", AnalysisModelHashUtil.calculateDimHash(detail.getRowMeta(), detail.getRowX(),
            hashDimensionNumberList));
        collector.collect(detail.getRowX());
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMetaBuilder.getRowMeta();
    }
}
