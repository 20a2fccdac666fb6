package kd.fi.pa.export.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * The values read from an uploaded sheet for one column, one per data row, in row order.
 */
public class ColumnData {
    private final ExcelColumn ec;
    private List<Object> dataList = new ArrayList<>();

    public ColumnData(ExcelColumn ec) {
        this.ec = ec;
    }

    public ExcelColumn getEc() {
        return ec;
    }

    public List<Object> getDataList() {
        return dataList;
    }

    public void setDataList(List<Object> dataList) {
        this.dataList = dataList;
    }
}
