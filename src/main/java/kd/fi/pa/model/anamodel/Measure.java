/*
 * One measure of an analysis model, read from its pa_measure object. An ordinary measure (type 1)
 * holds values the rules write; a calculated one (type 2) is derived from others.
 */
package kd.fi.pa.model.anamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class Measure {

    static final String ORDINARY = "1";

    private final Long id;

    private final String number;

    private final String name;

    private final int precision;

    private final String measureType;

    public Measure(DynamicObject measureDy) {
        this.id = measureDy.getLong("id");
        this.number = measureDy.getString("number");
        this.name = measureDy.getString("name");
        this.precision = measureDy.getInt("precision");
        this.measureType = measureDy.getString("measuretype");
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** Decimal places of the measure's values. */
    public int getPrecision() {
        return precision;
    }

    public boolean isOrdinary() {
        return ORDINARY.equals(measureType);
    }
}
