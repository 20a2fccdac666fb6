/*
 * Builds and commits an AlgoX job that reads summary rows from the sender ORM inputs, fills in
 * missing model fields, drops rows whose ordinary measures are all zero, and expands each
 * remaining row through a derivation processor chosen by the rule's derivation mode. Every
 * expanded row carries a collectstatus value. Rows marked DETAIL are mapped to the detail insert
 * layout, written to the detail table, and counted in the execution log. Summary handling depends
 * on the model table: a CK table builds summary inserts from the DETAIL rows, while an AP table
 * turns the COLLECT rows into summary updates. All outputs are declared on the session before it
 * is committed.
 */
package kd.fi.pa.enginealgox.service;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.executor.derivation.BaseDataDerivationProcessor;
import kd.fi.pa.engine.executor.derivation.CustomConditionDerivationProcessor;
import kd.fi.pa.engine.executor.derivation.DerivationProcessor;
import kd.fi.pa.engine.executor.derivation.MappingRelationDerivationProcessor;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationDetailFlatMapFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationEmptyFilterFunction;
import kd.fi.pa.enginealgox.func.summary.AccountPltypeCalcMeasureMapFunction;
import kd.fi.pa.enginealgox.func.summary.DetailToSummaryMapFunction;
import kd.fi.pa.enginealgox.model.AnalysisModelFieldBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelOutputBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelRowMetaBuilder;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.job.DerivationJobDTO;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.helper.PAExecuteLogHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * 衍生数据源计算任务
 *
 */
public class DerivationAlgoXService {

    private static final Log logger = LogFactory.getLog(DerivationAlgoXService.class);

    /**
     * Wraps the config manager in a DerivationBusinessDTO and delegates to the overload, so the
     * begin and end logs bracket the whole job, commit included.
     */
    public void execute(ConfigDTOManager configDTOManager, String taskUUID, String taskName) {
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService execute begin!");
        execute(new DerivationBusinessDTO(configDTOManager), taskUUID, taskName);
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService execute end!");
    }

    /**
     * 衍生数据源
     *
     */
    public void execute(DerivationBusinessDTO derivationBusinessDTO, String taskUUID, String taskName) {
        // The job DTO is built from the business DTO and supplies the sender ORM inputs that
        // pretreatmentDetailData reads.
        DerivationJobDTO derivationJobDTO = new DerivationJobDTO(derivationBusinessDTO);
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService create DTO end!");

        // session
        JobSession jobSession = AlgoX.createSession(taskName, taskUUID);
        // process only declares the dataflow and its outputs, so it must run before commit for
        // those outputs to be part of the submitted job; the commit call is given a one-day limit.
        process(jobSession, derivationBusinessDTO, derivationJobDTO);
        jobSession.commit(1, TimeUnit.DAYS);
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService create JOB end!");
    }

    /**
     * Splits the derived rows by collectstatus and declares the detail output, the detail count
     * log and one summary output on the session.
     */
    private void process(JobSession jobSession, DerivationBusinessDTO derivationBusinessDTO,
        DerivationJobDTO derivationJobDTO) {
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService process SESSION start!");

        DataSetX resultDataSetX = pretreatmentDetailData(jobSession, derivationBusinessDTO, derivationJobDTO);
        // A null dataset stops the job with a system-coded PABusinessException before any output
        // is declared.
        if (resultDataSetX == null) {
            logger.error("[FI-PA] AlgoXExecute DerivationAlgoXService create algoX error!");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "create algoX error");
        }

        // 写入目标表
        AnalysisModelConfigDTO modelConfigDTO = derivationBusinessDTO.getModelConfigDTO();
        AnalysisModelTable analysisModelTable = modelConfigDTO.getAnalysisModelTable();
        AnalysisModelRowMetaBuilder rowMetaBuilder = new AnalysisModelRowMetaBuilder(modelConfigDTO.getAnalysisModel());
        AnalysisModelOutputBuilder outputBuilder = new AnalysisModelOutputBuilder(analysisModelTable);

        // 写入明细表, 支持CK和AP
        DataSetX detailResultDataSetX =
            resultDataSetX.filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.DETAIL.getLongCode()));
        // The insert-detail RowMeta fixes the target columns, and BasicResultMapFunction converts
        // each row from the derived layout into it.
        RowMeta insertDetailRowMeta = rowMetaBuilder.buildInsertDetail();
        detailResultDataSetX
            .map(new BasicResultMapFunction(detailResultDataSetX.getRowMeta(), insertDetailRowMeta))
            .output(outputBuilder.buildInsertDetailOutput(insertDetailRowMeta));

        // The count is taken from the DETAIL-filtered dataset, so COLLECT rows are never included;
        // it is keyed by the execution log id from the log config.
        PAExecuteLogHelper.outputRuleDetailCount(detailResultDataSetX, derivationBusinessDTO.getLogConfigDTO().getExecutionLogId());

        // 写入汇总表
        if (analysisModelTable.isUseCk()) {
            // CK模型
            RowMeta insertSummaryRowMeta = rowMetaBuilder.buildInsertSummary();
            // For CK, summary rows come from the same DETAIL rows. They are reshaped with the
            // model measures into the summary layout, and the measure calculation then runs on
            // that summary layout before the insert.
            detailResultDataSetX
                .map(new DetailToSummaryMapFunction(detailResultDataSetX.getRowMeta(), insertSummaryRowMeta,
                    modelConfigDTO.getAnalysisModelMeasure()))
                .map(new AccountPltypeCalcMeasureMapFunction(insertSummaryRowMeta, modelConfigDTO))
                .output(outputBuilder.buildInsertSummaryOutput(insertSummaryRowMeta));
        } else {
            // AP模型
            RowMeta updateSummaryRowMeta = rowMetaBuilder.buildUpdateSummary(analysisModelTable.buildSummaryShardingFields());
            // For AP, only COLLECT rows are used. The measure calculation runs on the original
            // derived layout before BasicResultMapFunction maps to the update layout, so the two
            // maps cannot be swapped without changing the RowMeta each one is given.
            DataSetX updateModelDataSetX =
                resultDataSetX.filter(String.format("%s=%d", "collectstatus",
                        PACollectStatusEnum.COLLECT.getLongCode()))
                    .map(new AccountPltypeCalcMeasureMapFunction(resultDataSetX.getRowMeta(), modelConfigDTO))
                    .map(new BasicResultMapFunction(resultDataSetX.getRowMeta(), updateSummaryRowMeta));
            // The update layout includes the table's summary sharding fields, and the output is
            // built from that same RowMeta.
            Output updateModelDbOutput = outputBuilder.buildUpdateSummaryOutput(updateSummaryRowMeta);
            updateModelDataSetX.output(updateModelDbOutput);
        }
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService process SESSION end!");
    }

    private DataSetX pretreatmentDetailData(JobSession jobSession,
        DerivationBusinessDTO derivationBusinessDTO,
        DerivationJobDTO derivationJobDTO) {

        // Its derivation mode selects the processor below.
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();

        AnalysisModelConfigDTO modelConfigDTO = derivationBusinessDTO.getModelConfigDTO();
        // The field builder supplements the source rows with the model's summary fields, so the
        // zero filter and the flatMap see the full column set.
        AnalysisModelFieldBuilder fieldBuilder = new AnalysisModelFieldBuilder(modelConfigDTO.getAnalysisModel());

        //获取数据源
        DataSetX summaryDataSetX = jobSession.fromInput(derivationJobDTO.getSenderOrmInputs());

        //数据源补齐
        summaryDataSetX = fieldBuilder.supplementSummaryFields(summaryDataSetX);

        //过滤掉度量字段值都是0的行
        DataSetX summaryResultDataSetX = summaryDataSetX.filter(new DerivationEmptyFilterFunction(summaryDataSetX.getRowMeta(), modelConfigDTO.getAnalysisModelMeasure()
            .getOrdMeasureNumberList()));

        //不同衍生规则类别对源明细数据级的处理
        String derivationMode = derivationRuleConfigDTO.getDerivationMode();
        // The mode string is converted to an enum. Only the three cases below are handled, and any
        // other value reaches the default branch.
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        DerivationProcessor derivationProcessor = null;
        // The chosen processor receives the whole business DTO and is handed to a single flatMap,
        // so every row is derived by the same rule type.
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_TABLE:
                derivationProcessor = new BaseDataDerivationProcessor(derivationBusinessDTO);
                break;
            case DERIVATION_MAPPING_RELATIONSHIP:
                derivationProcessor = new MappingRelationDerivationProcessor(derivationBusinessDTO);
                break;
            case DERIVATION_CUSTOM:
                derivationProcessor = new CustomConditionDerivationProcessor(derivationBusinessDTO);
                break;
            default:
                // The message names the raw mode string, not the enum.
                throw new KDBizException("[FI-PA] DerivationTypeEnum type" + derivationMode + " is not support");
        }

        //汇总数据进行衍生规则填充
        return summaryResultDataSetX
            .flatMap(new DerivationDetailFlatMapFunction(summaryResultDataSetX.getRowMeta(),
                derivationBusinessDTO, derivationProcessor));
    }
}
