package kd.fi.pa.export.excel;

import java.util.List;
import java.util.Map;

import kd.fi.pa.model.impl.ThreeValueTuple;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * An Excel template, export and import over the columns built from an {@link ExportParam}.
 * downloadTemplate and exportData return the temp file cache URL of the workbook; importData
 * returns the imported rows (middle) and the error messages by data row index (value).
 */
public interface IExcelExportHandler {

    List<ExcelColumn> buildExcelColumnList(ExportParam param);

    SXSSFWorkbook buildTemplate(List<ExcelColumn> excelColumnList);

    String downloadTemplate(ExportParam param);

    String exportData(ExportParam param);

    ThreeValueTuple<String, Object, Map<Integer, List<String>>> importData(ImportFile importFile, ExportParam param);
}
