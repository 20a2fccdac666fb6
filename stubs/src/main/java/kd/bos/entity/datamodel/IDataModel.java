/* Stand-in for the host platform's IDataModel: the data of an open form, one DynamicObject with
   its entries; the members the project calls. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    /** Sets a header field. */
    void setValue(String name, Object value);

    /** Sets a field of the entry row at rowIndex of the entry that holds the field. */
    void setValue(String name, Object value, int rowIndex);

    /** Appends rowCount new rows to an entry and returns their row indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    /** Between beginInit and endInit, values are set without change events. */
    void beginInit();

    void endInit();
}
