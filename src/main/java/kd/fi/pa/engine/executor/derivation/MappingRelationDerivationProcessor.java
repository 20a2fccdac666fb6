/*
 * Holds the relation config, fetched once at construction. For each row it passes that config's
 * source and target dimension numbers and value map to the base class's shared lookup, so it
 * behaves like the mapping table mode.
 */
package kd.fi.pa.engine.executor.derivation;

import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.derivation.MappingRelationDTO;

/**
 * 映射关系衍生: the target dimension takes the value the rule's relation rows give for the source
 * dimension's value.
 */
public class MappingRelationDerivationProcessor extends DerivationProcessor {

    private static final long serialVersionUID = -8012334970261458876L;

    private final MappingRelationDTO mappingRelationDTO;

    public MappingRelationDerivationProcessor(DerivationBusinessDTO derivationBusinessDTO) {
        super(derivationBusinessDTO);
        this.mappingRelationDTO = derivationBusinessDTO.getDerivationRuleConfigDTO().getMappingRelationDTO();
    }

    @Override
    public void derive(PARowXProcessor row) {
        // Source values absent from the map, and null ones, blank the target.
        deriveByMap(row, mappingRelationDTO.getSourceDimNumber(), mappingRelationDTO.getTargetDimNumber(),
            mappingRelationDTO.getValueMap());
    }
}
