/* Stand-in for the host platform's ComboProp: a plain property holder (combo value with its items). */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ValueMapItem> comboItems) { this.comboItems = comboItems; }

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }
}
