package kd.fi.pa.export.excel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.TableValueSetter;

/**
 * What a handler needs to build its columns and rows: the analysis model, the selected dimensions
 * (rows holding the dimension under fbasedataid), the rows to export and, for entry values, the
 * entry property whose rows hold the value field.
 */
public class ExportParam {
    private DynamicObject analysisModelObj;
    private DynamicObjectCollection dimensionCol;
    private TableValueSetter tableValueSetter;
    private IDataEntityProperty entryProp;

    public DynamicObject getAnalysisModelObj() {
        return analysisModelObj;
    }

    public void setAnalysisModelObj(DynamicObject analysisModelObj) {
        this.analysisModelObj = analysisModelObj;
    }

    public DynamicObjectCollection getDimensionCol() {
        return dimensionCol;
    }

    public void setDimensionCol(DynamicObjectCollection dimensionCol) {
        this.dimensionCol = dimensionCol;
    }

    public TableValueSetter getTableValueSetter() {
        return tableValueSetter;
    }

    public void setTableValueSetter(TableValueSetter tableValueSetter) {
        this.tableValueSetter = tableValueSetter;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public void setEntryProp(IDataEntityProperty entryProp) {
        this.entryProp = entryProp;
    }
}
