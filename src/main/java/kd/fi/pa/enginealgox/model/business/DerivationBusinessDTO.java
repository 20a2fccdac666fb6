/*
 * Takes the model, log and derivation-rule parts from the manager when constructed and holds them
 * for the derivation job. The three fields share their objects with the manager, and serialization
 * keeps that sharing because the manager is serialized too.
 */
package kd.fi.pa.enginealgox.model.business;

import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

/**
 * 衍生规则业务DTO: the model, log and derivation rule configs of one derivation rule run.
 */
public class DerivationBusinessDTO extends AbstractBusinessDTO {

    private static final long serialVersionUID = -4521786290163375120L;

    private AnalysisModelConfigDTO modelConfigDTO;

    private LogConfigDTO logConfigDTO;

    private DerivationRuleConfigDTO derivationRuleConfigDTO;

    public DerivationBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        initBusiness();
    }

    /**
     * Final because the constructor calls it; an override in a subclass would run before that
     * subclass's own fields were set.
     */
    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        this.modelConfigDTO = (AnalysisModelConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = (LogConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.LOG);
        // A null result here means the manager had no DERIVATION part; the cast of null succeeds
        // and the getter then returns null.
        this.derivationRuleConfigDTO = (DerivationRuleConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.DERIVATION);
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public DerivationRuleConfigDTO getDerivationRuleConfigDTO() {
        return derivationRuleConfigDTO;
    }
}
