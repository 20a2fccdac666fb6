/*
 * Runs a rule computation as one AlgoX job. Sender inputs from ComputeJobDTO are read into a data
 * set and mapped through the compute result function against a summary row meta. The result is
 * split by collectstatus into a detail insert branch and a summary branch. The summary branch
 * inserts rows derived from detail rows when the model table uses CK, and otherwise updates
 * summary rows built from collect-status rows. The output steps match the allocation service; only
 * pretreatment differs.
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
import kd.fi.pa.enginealgox.func.compute.ComputeResultMapFunction;
import kd.fi.pa.enginealgox.func.summary.AccountPltypeCalcMeasureMapFunction;
import kd.fi.pa.enginealgox.func.summary.DetailToSummaryMapFunction;
import kd.fi.pa.enginealgox.model.AnalysisModelFieldBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelOutputBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelRowMetaBuilder;
import kd.fi.pa.enginealgox.model.business.ComputeBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.job.ComputeJobDTO;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.helper.PAExecuteLogHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * 规则计算实现： 新引擎
 *
 */
public class ComputeAlgoXService {
    private static final Log logger = LogFactory.getLog(ComputeAlgoXService.class);


    /**
     * 建模AlgoX 执行 逻辑执行
     * @param configDTOManager
     * @param taskUUID
     * @param taskName
     */
    public void execute(ConfigDTOManager configDTOManager, String taskUUID, String taskName) {
        logger.info("[FI-PA] AlgoXExecute ComputeAlgoXService execute begin!");
        ComputeBusinessDTO computeBusinessDTO = new ComputeBusinessDTO(configDTOManager);
        // This overload wraps the configuration in a ComputeBusinessDTO and delegates, so both
        // overloads end in the same session flow.
        execute(computeBusinessDTO, taskUUID, taskName);
        logger.info("[FI-PA] AlgoXExecute ComputeAlgoXService execute end!");
    }


    /**
     * 建模AlgoX 执行 逻辑执行
     * @param computeBusinessDTO
     * @param taskUUID
     * @param taskName
     */
    public void execute(ComputeBusinessDTO computeBusinessDTO, String taskUUID, String taskName) {
        // Creating the job DTO builds the sender inputs immediately, before any session exists.
        ComputeJobDTO computeJobDTO = new ComputeJobDTO(computeBusinessDTO);
        logger.info("[FI-PA] AlgoXExecute ComputeAlgoXService create DTO end!");

        // 建JOB
        JobSession jobSession = AlgoX.createSession(taskName, taskUUID);
        // Every output is attached inside process, before commit is called with a one-day timeout
        // argument.
        process(jobSession, computeBusinessDTO, computeJobDTO);
        jobSession.commit(1, TimeUnit.DAYS);
        logger.info("[FI-PA] AlgoXExecute ComputeAlgoXService create JOB end!");
    }




    private void process(JobSession jobSession, ComputeBusinessDTO computeBusinessDTO, ComputeJobDTO computeJobDTO) {
        logger.info("[FI-PA] AlgoXExecute ComputeAlgoXService process SESSION start!");
        //1-数据准备
        DataSetX resultDataSetX = pretreatmentDetailData(jobSession, computeBusinessDTO, computeJobDTO);

        //2结果输出OUTPUT
        AnalysisModelConfigDTO modelConfigDTO = computeBusinessDTO.getModelConfigDTO();
        AnalysisModelTable analysisModelTable = modelConfigDTO.getAnalysisModelTable();
        AnalysisModelRowMetaBuilder rowMetaBuilder = new AnalysisModelRowMetaBuilder(modelConfigDTO.getAnalysisModel());
        AnalysisModelOutputBuilder outputBuilder = new AnalysisModelOutputBuilder(analysisModelTable);

        //一·、构造明细数据
        //01、明细数据计算【插入】
        DataSetX detailResultDataSetX = resultDataSetX.filter(String.format("%s=%d"
                , "collectstatus", PACollectStatusEnum.DETAIL.getLongCode()));
        // The detail set comes from a filter string built as column=code; for a code of 2 it reads
        // collectstatus=2. Only those rows are inserted into the detail output and counted for the
        // execution log.
        RowMeta insertDetailRowMeta = rowMetaBuilder.buildInsertDetail();
        detailResultDataSetX.map(new BasicResultMapFunction(detailResultDataSetX.getRowMeta(), insertDetailRowMeta))
                .output(outputBuilder.buildInsertDetailOutput(insertDetailRowMeta));
        //输出明细数量
        PAExecuteLogHelper.outputRuleDetailCount(detailResultDataSetX, computeBusinessDTO.getLogConfigDTO().getExecutionLogId());

        //02、汇总数据计算【明细按汇总维度聚合后】
        if (analysisModelTable.isUseCk()) {
            //01、CK：增量插入
            RowMeta insertSummaryRowMeta = rowMetaBuilder.buildInsertSummary();
            // On CK, summary rows are derived from the detail subset, not from collect-status
            // rows. The insert summary row meta is the target of the first map and the input meta
            // of the measure calculation.
            detailResultDataSetX.map(new DetailToSummaryMapFunction(detailResultDataSetX.getRowMeta(), insertSummaryRowMeta, modelConfigDTO.getAnalysisModelMeasure()))
                    .map(new AccountPltypeCalcMeasureMapFunction(insertSummaryRowMeta, modelConfigDTO))
                    .output(outputBuilder.buildInsertSummaryOutput(insertSummaryRowMeta));
        } else {
            //02、mysql: 更新（存在计算度量）
            RowMeta updateSummaryRowMeta = rowMetaBuilder.buildUpdateSummary(analysisModelTable.buildSummaryShardingFields());
            //2、更新汇总表 (算子内计算倍总表要计算度量)
            DataSetX updateModelDataSetX = resultDataSetX
                    .filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.COLLECT.getLongCode()))
                    .map(new AccountPltypeCalcMeasureMapFunction(resultDataSetX.getRowMeta(), modelConfigDTO))
                    .map(new BasicResultMapFunction(resultDataSetX.getRowMeta(), updateSummaryRowMeta));

            // On the non-CK path the source is the full result set filtered to collect status.
            // Both maps receive the result set's row meta, and the update row meta built from the
            // sharding fields also defines the update output.
            Output updateModelDbOutput = outputBuilder.buildUpdateSummaryOutput(updateSummaryRowMeta);
            //输出
            updateModelDataSetX.output(updateModelDbOutput);
        }
        logger.info("[FI-PA] AlgoXExecute ComputeAlgoXService process SESSION end!");

    }

    /**
     * Returns the computed data set without attaching any output; process adds the outputs and the
     * caller commits.
     */
    public DataSetX pretreatmentDetailData(JobSession jobSession, ComputeBusinessDTO computeBusinessDTO
    , ComputeJobDTO computeJobDTO){
        AnalysisModelConfigDTO modelConfigDTO = computeBusinessDTO.getModelConfigDTO();
        AnalysisModelFieldBuilder fieldBuilder = new AnalysisModelFieldBuilder(modelConfigDTO.getAnalysisModel());
        List<Field> fields = fieldBuilder.buildSelectSummaryFields();
        // The summary row meta is built from the model's select summary fields, not from the
        // sender input. It is passed to the compute map alongside the input's own row meta.
        RowMeta summaryRowMeta = new RowMeta(fields.toArray(new Field[0]));

        // 从输入获取数据集
        DataSetX dataSetX = jobSession.fromInput(computeJobDTO.getSenderInputs());

        //计算
        dataSetX = dataSetX.map(new ComputeResultMapFunction(dataSetX.getRowMeta(), summaryRowMeta
                , computeBusinessDTO));
        // The filters in process read a collectstatus column from this set, so the compute
        // function's output rows must carry it.
        return dataSetX;
    }
}
