/* Stand-in for the host platform's DecimalProp: a plain property holder (decimal value). */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Decimal property settings; only scale, default 10, can be read back.
 */
public class DecimalProp extends DynamicProperty {
    private int precision = 23;
    private int scale = 10;
    private boolean zeroShow;
    private boolean inclMax;
    private boolean inclMin;

    public void setPrecision(int precision) { this.precision = precision; }
    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    public void setZeroShow(boolean zeroShow) { this.zeroShow = zeroShow; }
    public void setInclMax(boolean inclMax) { this.inclMax = inclMax; }
    public void setInclMin(boolean inclMin) { this.inclMin = inclMin; }

    @Override
    public Class<?> getPropertyType() {
        return BigDecimal.class;
    }
}
