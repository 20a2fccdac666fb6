/* Stand-in for the host platform's DateTimeProp: a plain property holder (date-time value). */
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    @Override
    public Class<?> getPropertyType() {
        return Date.class;
    }
}
