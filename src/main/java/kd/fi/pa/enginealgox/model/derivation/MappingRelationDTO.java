package kd.fi.pa.enginealgox.model.derivation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.engine.model.DerivationRule;

/**
 * 映射关系的单配置: the rule's source and target dimensions and its relation rows, as a map from a
 * source dimension value to the target dimension value (both as text; a later row with the same
 * source value wins).
 */
public class MappingRelationDTO implements Serializable {

    private static final long serialVersionUID = -1956203284621749390L;

    private final String sourceDimNumber;

    private final String targetDimNumber;

    private final Map<String, String> valueMap = new HashMap<>(16);

    public MappingRelationDTO(DerivationRule derivationRule) {
        this(derivationRule.getSourceDim(), derivationRule.getTargetDim(), derivationRule.getRelationEntryEntity());
    }

    /** Pairs read from rows holding sourcevalue and targetvalue. */
    protected MappingRelationDTO(DynamicObject sourceDim, DynamicObject targetDim, Iterable<DynamicObject> rows) {
        this.sourceDimNumber = sourceDim.getString("number");
        this.targetDimNumber = targetDim.getString("number");
        for (DynamicObject row : rows) {
            valueMap.put(row.getString("sourcevalue"), row.getString("targetvalue"));
        }
    }

    public String getSourceDimNumber() {
        return sourceDimNumber;
    }

    public String getTargetDimNumber() {
        return targetDimNumber;
    }

    public Map<String, String> getValueMap() {
        return valueMap;
    }
}
