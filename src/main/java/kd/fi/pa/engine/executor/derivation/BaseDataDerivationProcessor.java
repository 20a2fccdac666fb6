/*
 * Takes the source dimension, target dimension and value map from the rule's mapping table config
 * once, when built. It reuses them for every row through the base class's map lookup.
 */
package kd.fi.pa.engine.executor.derivation;

import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.derivation.MappingTableDTO;

/**
 * 映射表衍生: the target dimension takes the value the rule's mapping table gives for the source
 * dimension's value.
 */
public class BaseDataDerivationProcessor extends DerivationProcessor {

    private static final long serialVersionUID = 2290684710936120455L;

    private final MappingTableDTO mappingTableDTO;

    public BaseDataDerivationProcessor(DerivationBusinessDTO derivationBusinessDTO) {
        super(derivationBusinessDTO);
        this.mappingTableDTO = derivationBusinessDTO.getDerivationRuleConfigDTO().getMappingTableDTO();
    }

    @Override
    public void derive(PARowXProcessor row) {
        // The target is overwritten on every row; a null source value yields its type's empty
        // value.
        deriveByMap(row, mappingTableDTO.getSourceDimNumber(), mappingTableDTO.getTargetDimNumber(),
            mappingTableDTO.getValueMap());
    }
}
