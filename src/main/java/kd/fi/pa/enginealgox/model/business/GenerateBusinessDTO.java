/*
 * Gathers the model, log and generate-rule configs that one data-generation run needs, pulling
 * each from a ConfigDTOManager by its ConfigDTOEnum key.
 */
package kd.fi.pa.enginealgox.model.business;

import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.GenerateRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

/**
 * 数据生成业务DTO
 */
public class GenerateBusinessDTO extends AbstractBusinessDTO {

    private static final long serialVersionUID = -3184727531680213390L;

    /**
     * These fields point at the same objects the manager holds, so changes made through either are
     * visible to both.
     */
    private AnalysisModelConfigDTO modelConfigDTO;

    private LogConfigDTO logConfigDTO;

    private GenerateRuleConfigDTO generateRuleConfigDTO;

    public GenerateBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        // Reading happens now, so every part must be added to the manager before this constructor
        // runs.
        initBusiness();
    }

    /**
     * Final so that the call from the constructor cannot reach a subclass override that would run
     * before the subclass's fields exist.
     */
    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        this.modelConfigDTO = (AnalysisModelConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = (LogConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.LOG);
        // A wrong type under GENERATE throws ClassCastException, and a missing one leaves the
        // field null.
        this.generateRuleConfigDTO = (GenerateRuleConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.GENERATE);
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public GenerateRuleConfigDTO getGenerateRuleConfigDTO() {
        return generateRuleConfigDTO;
    }
}
