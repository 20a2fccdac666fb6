/*
 * Builds once, at construction, the single OrmInput a derivation job reads. It selects all summary
 * fields of the model's summary entity and filters only by the period and organisations found in
 * the log config.
 */
package kd.fi.pa.enginealgox.model.job;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enginealgox.model.AnalysisModelFieldBuilder;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;

/**
 * 衍生规则job封装: the sender input of a derivation run, which reads the summary rows of the
 * model's summary entity for the run's period and organisations.
 */
public class DerivationJobDTO {

    private final Input[] senderOrmInputs;

    public DerivationJobDTO(DerivationBusinessDTO businessDTO) {
        this.senderOrmInputs = buildSenderOrmInputs(businessDTO);
    }

    private static Input[] buildSenderOrmInputs(DerivationBusinessDTO businessDTO) {
        AnalysisModelConfigDTO modelConfigDTO = businessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = businessDTO.getLogConfigDTO();
        String entityNumber = modelConfigDTO.getAnalysisModelTable().buildSummaryEntityNum();
        String selectFields = new AnalysisModelFieldBuilder(modelConfigDTO.getAnalysisModel()).buildSelectSummaryFields()
            .stream().map(Field::getName).collect(Collectors.joining(","));
        AnalysisModelDimension modelDimension = modelConfigDTO.getAnalysisModelDimension();
        Dimension periodDim = modelDimension.getPeriodDim();
        Dimension orgDim = modelDimension.getOrgDim();
        List<QFilter> filters = new ArrayList<>();
        List<Long> orgIds = logConfigDTO.getOrgIds();
        // The organisation filter is added only when the model has an org dimension and the log
        // lists at least one organisation. A null or empty list leaves rows of every organisation
        // in.
        if (orgDim != null && orgIds != null && !orgIds.isEmpty()) {
            filters.add(new QFilter(orgDim.getNumber(), "in", orgIds));
        }
        // Likewise, a null period or a missing period dimension drops the period filter. With both
        // filters dropped, the input reads the whole summary entity.
        if (periodDim != null && logConfigDTO.getPeriod() != null) {
            filters.add(new QFilter(periodDim.getNumber(), "=", logConfigDTO.getPeriod()));
        }
        // The filter array may be empty, and OrmInput then receives no restriction at all.
        return new Input[]{new OrmInput("DerivationJobDTO", entityNumber, selectFields, filters.toArray(new QFilter[0]))};
    }

    public Input[] getSenderOrmInputs() {
        return senderOrmInputs;
    }
}
