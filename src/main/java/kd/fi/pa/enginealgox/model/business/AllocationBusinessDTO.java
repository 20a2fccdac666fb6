/*
 * Reads the model, log and allocation-rule parts out of the manager once, in the constructor, and
 * keeps them in fields that the getters return. Each part is cast to its concrete type by its
 * ConfigDTOEnum key, so the manager must already hold the right type under each key when the
 * object is made.
 */
package kd.fi.pa.enginealgox.model.business;

import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

/**
 * 分摊规则业务DTO: the model, log and allocation-rule configs of one allocation run.
 */
public class AllocationBusinessDTO extends AbstractBusinessDTO {

    private static final long serialVersionUID = 2208712830935137426L;

    private AnalysisModelConfigDTO modelConfigDTO;

    private LogConfigDTO logConfigDTO;

    private AllocationRuleConfigDTO allocationRuleConfigDTO;

    public AllocationBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        // The fields are filled here, so a part added to the manager later is seen only after
        // another initBusiness call.
        initBusiness();
    }

    @Override
    public final void initBusiness() {
        ConfigDTOManager manager = getConfigDTOManager();
        // A part of another type under this key fails with ClassCastException; a missing part
        // leaves the field null, because casting null passes.
        this.modelConfigDTO = (AnalysisModelConfigDTO) manager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = (LogConfigDTO) manager.getConfig(ConfigDTOEnum.LOG);
        this.allocationRuleConfigDTO = (AllocationRuleConfigDTO) manager.getConfig(ConfigDTOEnum.ALLOCATION);
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public AllocationRuleConfigDTO getAllocationRuleConfigDTO() {
        return allocationRuleConfigDTO;
    }
}
