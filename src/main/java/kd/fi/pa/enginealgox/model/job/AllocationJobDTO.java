/*
 * Builds both inputs of an allocation job when it is made, and the getters only return them. The
 * receiver list comes from a processor chosen by the rule's share basis. The sender input is one
 * OrmInput over the model's summary entity, filtered by period, organisation and each sender-entry
 * row.
 */
package kd.fi.pa.enginealgox.model.job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.engine.executor.allocation.receiver.AbstractShareReceiverProcessor;
import kd.fi.pa.engine.executor.allocation.receiver.ShareFactorReceiverProcessor;
import kd.fi.pa.engine.executor.allocation.receiver.ShareIndexReceiverProcessor;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.AnalysisModelFieldBuilder;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;

/**
 * 分摊job封装: the sender input (the model's summary rows of the run's period and organisations
 * within the rule's sender entry) and the receivers of the rule's share basis. Both are built
 * when the DTO is made.
 */
public class AllocationJobDTO {

    /**
     * The class name serves as the algo key handed to OrmInput.
     */
    private static final String ALGO = AllocationJobDTO.class.getName();

    private final List<Map<String, String>> receiverList;

    private final Input[] senderInputs;

    public AllocationJobDTO(AllocationBusinessDTO businessDTO) {
        AllocationRule rule = businessDTO.getAllocationRuleConfigDTO().getAllocationRule();
        LogConfigDTO logConfigDTO = businessDTO.getLogConfigDTO();
        // Only SHARE_BASIS_INDEX picks the index processor; any other basis, including null, goes
        // to the share-factor processor.
        AbstractShareReceiverProcessor processor = AllocationRule.SHARE_BASIS_INDEX.equals(rule.getShareBasis())
            ? new ShareIndexReceiverProcessor() : new ShareFactorReceiverProcessor();
        this.receiverList = processor.buildReceivers(rule, logConfigDTO);
        this.senderInputs = buildSenderInputs(businessDTO.getModelConfigDTO(), rule, logConfigDTO);
    }

    private static Input[] buildSenderInputs(AnalysisModelConfigDTO modelConfigDTO, AllocationRule rule,
            LogConfigDTO logConfigDTO) {
        AnalysisModelDimension modelDimension = modelConfigDTO.getAnalysisModelDimension();
        List<QFilter> filters = new ArrayList<>();
        // The period and organisation filters are added unconditionally, using the log config's
        // values as given.
        filters.add(new QFilter(modelDimension.getPeriodDim().getNumber(), "=", logConfigDTO.getPeriod()));
        filters.add(new QFilter(modelDimension.getOrgDim().getNumber(), "in", logConfigDTO.getOrgIds()));
        for (DynamicObject row : rule.getSenderEntry()) {
            // The row's dimension number must be in the model's dimension map. Its value text is
            // split on commas, trimmed, and blanks are dropped. For example, "101, 102,," becomes
            // [101L, 102L] for a Long dimension and ["101","102"] otherwise. Non-numeric text on a
            // Long dimension throws NumberFormatException.
            Dimension dim = modelDimension.getDimensionMap().get(row.getString("senddimension.number"));
            List<Object> values = Arrays.stream(row.getString("senddimvalue").split(",")).map(String::trim)
                .filter(t -> !t.isEmpty())
                .map(t -> dim.getDataType() == DataType.LongType ? (Object) Long.valueOf(t) : t)
                .collect(Collectors.toList());
            // Each sender row adds its own in-filter alongside the period and organisation
            // filters.
            filters.add(new QFilter(dim.getNumber(), "in", values));
        }
        // OrmInput takes its select list as one comma-joined string of the summary field names.
        String selectFields = new AnalysisModelFieldBuilder(modelConfigDTO.getAnalysisModel()).buildSelectSummaryFields()
            .stream().map(Field::getName).collect(Collectors.joining(","));
        return new Input[]{new OrmInput(ALGO, modelConfigDTO.getAnalysisModelTable().buildSummaryEntityNum(),
            selectFields, filters.toArray(new QFilter[0]))};
    }

    public Input[] getSenderInputs() {
        return senderInputs;
    }

    /** The receivers with their rates, ungrouped. */
    public List<Map<String, String>> getReceiverList() {
        return receiverList;
    }
}
