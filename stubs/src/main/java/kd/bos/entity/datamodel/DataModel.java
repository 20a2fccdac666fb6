/* Stand-in for the host platform's form data model: an IDataModel over one DynamicObject. The
   stand-in raises no change events, so beginInit and endInit have nothing to hold back. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Holds one DynamicObject. Header values are set on it directly, and row values go to the first
 * entry whose item type has the field. New entry rows are appended at the end.
 */
public class DataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        for (DynamicProperty p : dataEntity.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(name) != null) {
                ((DynamicObjectCollection) dataEntity.get(p)).get(rowIndex).set(name, value);
                return;
            }
        }
        throw new IllegalArgumentException("No entry field " + name + " on " + dataEntity.getDataEntityType().getName());
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }
}
