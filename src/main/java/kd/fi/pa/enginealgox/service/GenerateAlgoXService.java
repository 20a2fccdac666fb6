/*
 * Builds and commits an AlgoX job that turns generate-rule source data into analysis-model rows.
 * PAGenerateRuleHelper supplies the source dataset, and GenerateResultMapFunction converts it
 * using a RowMeta built from the model's select-summary fields together with the business DTO. The
 * result is written the same way for both table types. DETAIL rows go to the detail table and are
 * counted in the log. Summaries are then either built from the DETAIL rows (CK) or taken from the
 * COLLECT rows as updates (AP). Outputs are declared in process, and the session is committed
 * afterwards.
 */
package kd.fi.pa.enginealgox.service;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.generate.GenerateResultMapFunction;
import kd.fi.pa.enginealgox.func.summary.AccountPltypeCalcMeasureMapFunction;
import kd.fi.pa.enginealgox.func.summary.DetailToSummaryMapFunction;
import kd.fi.pa.enginealgox.model.AnalysisModelFieldBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelOutputBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelRowMetaBuilder;
import kd.fi.pa.enginealgox.model.business.GenerateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.job.GenerateJobDTO;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.helper.PAExecuteLogHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.rule.PAGenerateRuleHelper;

public class GenerateAlgoXService {

    private static final Log logger = LogFactory.getLog(GenerateAlgoXService.class);

    /**
     * Wraps the config manager in a GenerateBusinessDTO and delegates, so the logs bracket the
     * entire job, commit included.
     */
    public void execute(ConfigDTOManager configDTOManager, String taskUUID, String taskName) {
        logger.info("[FI-PA] AlgoXExecute GenerateAlgoXService execute begin!");
        execute(new GenerateBusinessDTO(configDTOManager), taskUUID, taskName);
        logger.info("[FI-PA] AlgoXExecute GenerateAlgoXService execute end!");
    }

    /**
     * 生成数据源
     *
     */
    public void execute(GenerateBusinessDTO businessDTO, String taskUUID, String taskName) {
        // The job DTO is passed to PAGenerateRuleHelper when the source dataset is fetched.
        GenerateJobDTO generateJobDTO = new GenerateJobDTO(businessDTO);
        logger.info("[FI-PA] AlgoXExecute GenerateAlgoXService create DTO end!");

        //调用job
        JobSession jobSession = AlgoX.createSession(taskName, taskUUID);
        // Outputs must be declared here before commit submits the job; the commit call is given a
        // one-day limit.
        process(jobSession, businessDTO, generateJobDTO);
        jobSession.commit(1, TimeUnit.DAYS);
        logger.info("[FI-PA] AlgoXExecute GenerateAlgoXService create JOB end!");
    }

    private void process(JobSession jobSession, GenerateBusinessDTO generateBusinessDTO,
        GenerateJobDTO jobDTO) {

        logger.info("[FI-PA] AlgoXExecute GenerateAlgoXService process SESSION start!");

        // The returned dataset is used directly and is split by collectstatus below.
        DataSetX resultDataSetX = pretreatmentDetailData(jobSession, generateBusinessDTO, jobDTO);

        // 写入目标表
        AnalysisModelConfigDTO modelConfigDTO = generateBusinessDTO.getModelConfigDTO();
        AnalysisModelTable analysisModelTable = modelConfigDTO.getAnalysisModelTable();
        AnalysisModelRowMetaBuilder rowMetaBuilder = new AnalysisModelRowMetaBuilder(modelConfigDTO.getAnalysisModel());
        AnalysisModelOutputBuilder outputBuilder = new AnalysisModelOutputBuilder(analysisModelTable);

        // 写入明细表, 支持CK和AP
        DataSetX detailResultDataSetX =
            resultDataSetX.filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.DETAIL.getLongCode()));
        // BasicResultMapFunction maps each DETAIL row from the generated layout into this
        // insert-detail layout.
        RowMeta insertDetailRowMeta = rowMetaBuilder.buildInsertDetail();
        detailResultDataSetX
            .map(new BasicResultMapFunction(detailResultDataSetX.getRowMeta(), insertDetailRowMeta))
            .output(outputBuilder.buildInsertDetailOutput(insertDetailRowMeta));

        // Only DETAIL rows are counted, under the execution log id from the log config.
        PAExecuteLogHelper.outputRuleDetailCount(detailResultDataSetX, generateBusinessDTO.getLogConfigDTO().getExecutionLogId());

        // 写入汇总表
        if (analysisModelTable.isUseCk()) {
            // CK模型
            RowMeta insertSummaryRowMeta = rowMetaBuilder.buildInsertSummary();
            // For CK, the DETAIL rows are reshaped with the model measures into the summary
            // layout. The measure calculation then runs on that layout before the rows are
            // inserted into the summary table.
            detailResultDataSetX
                .map(new DetailToSummaryMapFunction(detailResultDataSetX.getRowMeta(), insertSummaryRowMeta,
                    modelConfigDTO.getAnalysisModelMeasure()))
                .map(new AccountPltypeCalcMeasureMapFunction(insertSummaryRowMeta, modelConfigDTO))
                .output(outputBuilder.buildInsertSummaryOutput(insertSummaryRowMeta));
        } else {
            // AP模型
            RowMeta updateSummaryRowMeta = rowMetaBuilder.buildUpdateSummary(analysisModelTable.buildSummaryShardingFields());
            // For AP, the COLLECT rows get the measure calculation on the generated layout first,
            // then are mapped to the update layout that includes the summary sharding fields.
            DataSetX updateModelDataSetX =
                resultDataSetX.filter(String.format("%s=%d", "collectstatus",
                        PACollectStatusEnum.COLLECT.getLongCode()))
                    .map(new AccountPltypeCalcMeasureMapFunction(resultDataSetX.getRowMeta(), modelConfigDTO))
                    .map(new BasicResultMapFunction(resultDataSetX.getRowMeta(), updateSummaryRowMeta));
            // The update output is built from the same RowMeta the rows were mapped to, so the
            // columns line up.
            Output updateModelDbOutput = outputBuilder.buildUpdateSummaryOutput(updateSummaryRowMeta);
            updateModelDataSetX.output(updateModelDbOutput);
        }

        logger.info("[FI-PA] AlgoXExecute GenerateAlgoXService process SESSION end!");
    }

    /**
     * 处理明细数据
     */
    public DataSetX pretreatmentDetailData(JobSession jobSession, GenerateBusinessDTO generateBusinessDTO,
        GenerateJobDTO generateJobDTO) {
        // The field builder is used only to compute the select-summary field list from the
        // analysis model.
        AnalysisModelConfigDTO modelConfigDTO = generateBusinessDTO.getModelConfigDTO();
        AnalysisModelFieldBuilder fieldBuilder = new AnalysisModelFieldBuilder(modelConfigDTO.getAnalysisModel());

        // 计算字段结构
        List<Field> fields = fieldBuilder.buildSelectSummaryFields();
        // The RowMeta keeps the field list's order and is given to GenerateResultMapFunction
        // together with the business DTO.
        RowMeta summaryRowMeta = new RowMeta(fields.toArray(new Field[0]));
        // 获取数据源
        DataSetX sourceDataSetX = PAGenerateRuleHelper.getGenerateDataX(jobSession, generateBusinessDTO, generateJobDTO);
        // 转换为生成结果
        sourceDataSetX = sourceDataSetX
            .map(new GenerateResultMapFunction(summaryRowMeta, generateBusinessDTO));
        // Unlike process, this method is public and returns the mapped dataset without declaring
        // any output.
        return sourceDataSetX;
    }
}
