/*
 * Runs an allocation rule as one AlgoX job. Sender inputs are read and rows with empty allocation
 * measures are dropped. Each remaining row is flat-mapped into receiver detail rows, with tail
 * difference handling. The results are split by collectstatus: detail rows are always inserted and
 * counted in the execution log, while the summary side depends on whether the model table uses CK.
 * It either inserts summary rows derived from detail rows or updates summary rows taken from
 * collect-status rows. The whole pipeline is declared inside process before the session is
 * committed.
 */
package kd.fi.pa.enginealgox.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.TailDifferenceTypeEnum;
import kd.fi.pa.engine.executor.allocation.TailDifferenceProcessor;
import kd.fi.pa.engine.executor.allocation.TailDifferenceProcessorFactory;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.allocation.AllocationDetailFlatMapFunction;
import kd.fi.pa.enginealgox.func.allocation.AllocationEmptyFilterFunction;
import kd.fi.pa.enginealgox.func.summary.AccountPltypeCalcMeasureMapFunction;
import kd.fi.pa.enginealgox.func.summary.DetailToSummaryMapFunction;
import kd.fi.pa.enginealgox.model.AnalysisModelFieldBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelOutputBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelRowMetaBuilder;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.job.AllocationJobDTO;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.helper.PAExecuteLogHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * 分摊运行实现类
 *
 */
public class AllocationAlgoXService {
    private static final Log logger = LogFactory.getLog(AllocationAlgoXService.class);


    /**
     * 分摊 AlgoX 执行 逻辑执行
     * @param configDTOManager
     * @param taskUUID
     * @param taskName
     */
    public void execute(ConfigDTOManager configDTOManager, String taskUUID, String taskName) {
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService execute begin!");
        // This overload only wraps the manager in an AllocationBusinessDTO and delegates, so both
        // entry points share one job flow.
        AllocationBusinessDTO allocationBusinessDTO = new AllocationBusinessDTO(configDTOManager);
        execute(allocationBusinessDTO, taskUUID, taskName);
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService execute end!");
    }


    /**
     * 分摊 AlgoX 执行 逻辑执行
     * @param allocationBusinessDTO
     * @param taskUUID
     * @param taskName
     */
    public void execute(AllocationBusinessDTO allocationBusinessDTO, String taskUUID, String taskName) {
        // The job DTO is built before the session exists and supplies both the sender inputs and
        // the receiver list used in pretreatment.
        AllocationJobDTO allocationJobDTO =  new AllocationJobDTO(allocationBusinessDTO);
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService create DTO end!");

        // 创建AlgoX JOB
        JobSession jobSession = AlgoX.createSession(taskName, taskUUID);
        // process attaches every filter, map and output to the session, and only then is commit
        // called with a one-day timeout argument.
        process(jobSession, allocationBusinessDTO, allocationJobDTO);
        jobSession.commit(1, TimeUnit.DAYS);
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService create JOB end!");
    }

    private void process(JobSession jobSession, AllocationBusinessDTO allocationBusinessDTO, AllocationJobDTO allocationJobDTO) {
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService process SESSION start!");
        DataSetX resultDataSetX = pretreatmentDetailData(jobSession, allocationBusinessDTO, allocationJobDTO);

        // 结果输出OUTPUT
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        AnalysisModelTable analysisModelTable = modelConfigDTO.getAnalysisModelTable();
        AnalysisModelRowMetaBuilder rowMetaBuilder = new AnalysisModelRowMetaBuilder(modelConfigDTO.getAnalysisModel());
        AnalysisModelOutputBuilder outputBuilder = new AnalysisModelOutputBuilder(analysisModelTable);

        //一·、构造明细数据
        //01、明细数据计算【插入】
        DataSetX detailResultDataSetX = resultDataSetX.filter(String.format("%s=%d"
                , "collectstatus", PACollectStatusEnum.DETAIL.getLongCode()));
        // The detail set comes from a filter string built as column=code; for a code of 2 it reads
        // collectstatus=2, so only rows with the detail status reach this insert and the detail
        // count.
        RowMeta insertDetailRowMeta = rowMetaBuilder.buildInsertDetail();
        // The map is given the pretreated row meta and the insert detail row meta, and the output
        // is built from that same insert meta.
        detailResultDataSetX.map(new BasicResultMapFunction(detailResultDataSetX.getRowMeta(), insertDetailRowMeta))
                .output(outputBuilder.buildInsertDetailOutput(insertDetailRowMeta));
        //输出明细数量
        PAExecuteLogHelper.outputRuleDetailCount(detailResultDataSetX, allocationBusinessDTO.getLogConfigDTO().getExecutionLogId());


        //02、汇总数据计算【明细按汇总维度聚合后】
        if (analysisModelTable.isUseCk()) {
            //01、CK：增量插入
            RowMeta insertSummaryRowMeta = rowMetaBuilder.buildInsertSummary();
            // On CK, summary rows are derived from the detail subset rather than from
            // collect-status rows. The insert summary row meta is both the target of the first map
            // and the input meta of the measure calculation map.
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

            // On the non-CK path the source is the full result set filtered to collect status, not
            // the detail subset. Both maps receive the result set's row meta. The update row meta
            // comes from the table's summary sharding fields and also defines the update output.
            Output updateModelDbOutput = outputBuilder.buildUpdateSummaryOutput(updateSummaryRowMeta);
            //输出
            updateModelDataSetX.output(updateModelDbOutput);
        }
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService process SESSION end!");
    }



    //执行预处理
    //1、生产分录，初始化 数据
    //2、根据输出维度值、计算要素对 数据进行面分g拆分
    //3、展开接收方数据，同时设置接收方成员
    //4、对接收方数据 分摊尾差处理
    private DataSetX pretreatmentDetailData(JobSession jobSession, AllocationBusinessDTO allocationBusinessDTO, AllocationJobDTO allocationJobDTO) {
        // Steps run in a fixed order: read sender inputs, supplement summary fields, sort
        // receivers, group them, drop empty rows, then flat-map; the returned set is what process
        // splits.
        AllocationRuleConfigDTO allocationRuleConfigDTO = allocationBusinessDTO.getAllocationRuleConfigDTO();
        AllocationRule allocationRule = allocationRuleConfigDTO.getAllocationRule();
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        AnalysisModelFieldBuilder fieldBuilder = new AnalysisModelFieldBuilder(modelConfigDTO.getAnalysisModel());

        // 从输入获取数据集
        DataSetX summaryDataSetX = jobSession.fromInput(allocationJobDTO.getSenderInputs());
        // The supplemented set replaces the input one, and the filter and flat map below read
        // their row meta from it.
        summaryDataSetX = fieldBuilder.supplementSummaryFields(summaryDataSetX);

        List<Map<String, String>> receiverList = allocationJobDTO.getReceiverList();

        // 尾差分摊处理工厂类
        TailDifferenceProcessor tailDifferenceProcessor = TailDifferenceProcessorFactory.createProcessor(
                TailDifferenceTypeEnum.getTailDifferenceTypeEnum(allocationRule.getTailDifferenceType()));
        // If the factory returns null for the rule's tail difference type, only an error is
        // logged: the receiver list keeps its order and the null processor is still passed to the
        // flat map. Sorting runs before the group wrapper is built, so the wrapper receives the
        // list in sorted order.
        if (tailDifferenceProcessor == null) {
            logger.error("[FI-PA] tailDifferenceProcessor is null");
        } else {
            // 对接收方列表排序
            tailDifferenceProcessor.sortReceiverList(receiverList);
        }

        // 相关维度的接收方分组信息
        ReceiverRelateGroupWrapper receiverRelateGroupWrapper =
                new ReceiverRelateGroupWrapper(allocationRule.getRelatedGroupDimNums(), receiverList);

        //------------01、创建明细数据-------------
        //过滤【要分配的金额】为0的数据
        DataSetX summaryResultDataX = summaryDataSetX.filter(
                new AllocationEmptyFilterFunction(summaryDataSetX.getRowMeta(), allocationRuleConfigDTO.getAllocationMeasureNumberList()));

        // 面分
        return summaryResultDataX.flatMap(new AllocationDetailFlatMapFunction(summaryResultDataX.getRowMeta(), allocationBusinessDTO,
                allocationJobDTO, receiverRelateGroupWrapper, tailDifferenceProcessor));
    }
}
