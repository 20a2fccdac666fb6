package kd.fi.pa.export.excel;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * One column of an Excel template: the property it fills, its number (row 2 of the sheet), its
 * display name (row 3), whether a value is required, its data type and, for a combo, the map from
 * stored value to display name.
 */
public class ExcelColumn {
    private IDataEntityProperty property;
    private String number;
    private String name;
    private boolean mustInput;
    private DataType dataType;
    private Map<String, String> comboMap;

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public Map<String, String> getComboMap() {
        return comboMap;
    }

    public void setComboMap(Map<String, String> comboMap) {
        this.comboMap = comboMap;
    }
}
