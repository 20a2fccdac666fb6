/*
 * Gathers the model, log and compute-rule configs that one compute rule run needs, pulling each
 * from a ConfigDTOManager by its ConfigDTOEnum key. ComputeResultMapFunction reads all three
 * through the getters, and the setters can replace any of them after construction.
 */
package kd.fi.pa.enginealgox.model.business;

import java.io.Serializable;

import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ComputeRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

/**
 * 计算规则业务DTO
 */
public class ComputeBusinessDTO extends AbstractBusinessDTO implements Serializable {

    private static final long serialVersionUID = 9202712056198837351L;

    private AnalysisModelConfigDTO modelConfigDTO = null;

    private LogConfigDTO logConfigDTO = null;

    private ComputeRuleConfigDTO computeRuleConfigDTO = null;

    /**
     * A null manager skips initBusiness, leaving all three configs null until the setters fill
     * them.
     */
    public ComputeBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        if (configDTOManager != null) {
            initBusiness();
        }
    }

    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        // Each cast assumes the manager stores the matching config type under that key; a mismatch
        // throws ClassCastException.
        this.modelConfigDTO = (AnalysisModelConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = (LogConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.LOG);
        this.computeRuleConfigDTO = (ComputeRuleConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.COMPUTE);
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public void setModelConfigDTO(AnalysisModelConfigDTO modelConfigDTO) {
        this.modelConfigDTO = modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public void setLogConfigDTO(LogConfigDTO logConfigDTO) {
        this.logConfigDTO = logConfigDTO;
    }

    public ComputeRuleConfigDTO getComputeRuleConfigDTO() {
        return computeRuleConfigDTO;
    }

    public void setComputeRuleConfigDTO(ComputeRuleConfigDTO computeRuleConfigDTO) {
        this.computeRuleConfigDTO = computeRuleConfigDTO;
    }
}
