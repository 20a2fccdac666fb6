/*
 * Holds one dimension value of a share factor row as an immutable triple of number, dimension type
 * and value. The value is an untyped Object, so whatever writes dimensionjson_tag decides how it
 * is encoded.
 */
package kd.fi.pa.dto;

import java.io.Serializable;

import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * One dimension value of a share factor entry row, as written into its dimensionjson_tag.
 */
public class ShareFactorDimensionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final DimensionTypeEnum dimensionType;
    /**
     * Any type, or null, is accepted here without checks.
     */
    private final Object value;

    public ShareFactorDimensionDTO(String number, DimensionTypeEnum dimensionType, Object value) {
        this.number = number;
        this.dimensionType = dimensionType;
        this.value = value;
    }

    public String getNumber() {
        return number;
    }

    public DimensionTypeEnum getDimensionType() {
        return dimensionType;
    }

    public Object getValue() {
        return value;
    }
}
