/*
 * One dimension of an analysis model: its pa_dimension object, its kind in the model and what the
 * model's dimension row says of it. Reference dimensions (base data, period, assistant data) hold
 * ids and show their values by number and name.
 */
package kd.fi.pa.model.anamodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;

public class Dimension {

    /** Entity of assistant data values, the same for every assistant data group. */
    private static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";

    private final DynamicObject dimensionDy;

    private final PADimensionTypeEnum dimensionType;

    private final String necessity;

    /**
     * @param dimensionDy the pa_dimension object
     * @param necessity   the model row's necessity value; blank means not required
     */
    public Dimension(DynamicObject dimensionDy, String necessity) {
        this.dimensionDy = dimensionDy;
        this.dimensionType = PADimensionTypeEnum.of(DimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype")),
            getSourceEntity(dimensionDy));
        this.necessity = StringUtils.isEmpty(necessity) ? null : necessity;
    }

    /**
     * The entity a reference dimension's values belong to, or null for a plain one.
     */
    static String getSourceEntity(DynamicObject dimensionDy) {
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
        if (type == DimensionTypeEnum.ASSISTANTDATA) {
            return ASSISTANT_ENTITY;
        }
        DynamicObject source = dimensionDy.getDynamicObject("dimensionsource");
        return type == DimensionTypeEnum.DATABASE && source != null ? source.getString("number") : null;
    }

    public DynamicObject getDimensionDy() {
        return dimensionDy;
    }

    public String getNumber() {
        return dimensionDy.getString("number");
    }

    public PADimensionTypeEnum getDimensionType() {
        return dimensionType;
    }

    /**
     * The type of the dimension's column in a dataset: the id type of its entity for reference
     * dimensions, Date for dates, String otherwise.
     */
    public DataType getDataType() {
        if (dimensionType.isDataBaseType()) {
            return PADimensionModel.isStringPrimaryKeyType(getSourceEntity(dimensionDy)) ? DataType.StringType
                : DataType.LongType;
        }
        return dimensionType == PADimensionTypeEnum.DATE ? DataType.DateType : DataType.StringType;
    }

    /** The date format of a date dimension (its datetype). */
    public String getDateType() {
        return dimensionDy.getString("datetype");
    }

    /** Non-null when the model requires a value for this dimension. */
    public String getNecessity() {
        return necessity;
    }

    /** The fields of a referenced value shown with it; none for plain dimensions. */
    public List<String> getDisplayFieldNums() {
        return dimensionType.isDataBaseType() ? Arrays.asList("number", "name") : Collections.emptyList();
    }
}
