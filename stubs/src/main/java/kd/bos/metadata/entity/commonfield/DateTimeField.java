/* Stand-in for the host platform's DateTimeField: a date and time field. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

public class DateTimeField extends Field<DateTimeProp> {

    public DateTimeProp createDynamicProperty() {
        DateTimeProp prop = new DateTimeProp();
        prop.setName(getKey());
        prop.setDisplayName(getName());
        prop.setMustInput(isMustInput());
        return prop;
    }
}
