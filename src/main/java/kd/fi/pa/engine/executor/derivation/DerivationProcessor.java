package kd.fi.pa.engine.executor.derivation;

import java.io.Serializable;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.utils.ModelUtil;
import kd.fi.pa.utils.PAUtil;

/**
 * Derives the target dimension values of a derivation rule for one data row; one subclass per
 * derivation mode.
 */
public abstract class DerivationProcessor implements Serializable {

    private static final long serialVersionUID = -3650429517043280158L;

    private final boolean useCk;

    protected DerivationProcessor(DerivationBusinessDTO derivationBusinessDTO) {
        this.useCk = derivationBusinessDTO.getModelConfigDTO().getAnalysisModelTable().isUseCk();
    }

    /**
     * Sets the rule's target dimensions on the row; the row holds every field of the model.
     */
    public abstract void derive(PARowXProcessor row);

    /**
     * Sets the target to the value the map gives for the source's value (compared as text); a
     * source value the map lacks gives the target type's empty value.
     */
    protected void deriveByMap(PARowXProcessor row, String sourceDim, String targetDim, Map<String, String> valueMap) {
        Object source = row.getValue(sourceDim);
        row.updateValue(targetDim, toFieldValue(row, targetDim, source == null ? null : valueMap.get(source.toString())));
    }

    /**
     * The value in the type of the row's (dimension) field: "12" gives 12L for a long field; null,
     * blank, or text that is no number for a long field, gives the type's empty value (0L, a blank).
     */
    protected Object toFieldValue(PARowXProcessor row, String field, Object value) {
        DataType dataType = row.getRowMeta().getField(field).getDataType();
        String text = value == null ? "" : value.toString().trim();
        Long number = PAUtil.safeToLong(text);
        switch (dataType) {
            case LongType:
                return number == null ? ModelUtil.getDataTypeDefaultValue(dataType, useCk) : number;
            case StringType:
                return text.isEmpty() ? ModelUtil.getDataTypeDefaultValue(dataType, useCk) : value.toString();
            default:
                return value;
        }
    }
}
