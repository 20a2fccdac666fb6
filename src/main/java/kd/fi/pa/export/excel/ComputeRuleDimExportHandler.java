/*
 * Builds the Excel template for a compute range and handles its data export and import, with one
 * column per selected dimension of an analysis model. buildExcelColumnList turns the dimensions
 * into ExcelColumn descriptors, and buildTemplate lays them out under four header rows on a single
 * sheet. createExcel writes that workbook to a temp file and publishes it to the temp file cache;
 * exportData passes a callback that fills data rows first. importData parses an upload against the
 * same column list, maps base-data values, and drops every row that logged an error. Template,
 * export and import all depend on the column order that buildExcelColumnList produces.
 */
package kd.fi.pa.export.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import kd.bos.algo.DataType;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.impl.ThreeValueTuple;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 计算范围导入导出
 */
public class ComputeRuleDimExportHandler extends BaseExportHandler implements IExcelExportHandler {
    private static final Log logger = LogFactory.getLog(ComputeRuleDimExportHandler.class);
    /**
     * exportData finds the sheet again by this name, so it must match the sheet that buildTemplate
     * creates.
     */
    private static final String SHEETNAME = "sheet1";

    /**
     * Produces one column per entry of the dimension collection in param, in that order, and marks
     * every column as required. A base-data dimension gets a column only through
     * processBasedataProp, and only when the model's dimension_entry has a row whose
     * dimension.number equals the dimension's number; with no such row, that dimension gets no
     * column.
     */
    @Override
    public List<ExcelColumn> buildExcelColumnList(ExportParam param) {
        List<ExcelColumn> columnList = new ArrayList<>(10);
        DynamicObject analysisModelObj = param.getAnalysisModelObj();
        DynamicObjectCollection modelDimensionCol = analysisModelObj.getDynamicObjectCollection("dimension_entry");
        // The property metadata comes from the model's summary entity when it can be loaded. If
        // loading throws, entityType stays null and each property is built by createProperty from
        // the dimension object.
        String summaryEntityName = new AnalysisModelTable(analysisModelObj).buildSummaryEntityNum();
        MainEntityType entityType = null;
        try {
            entityType = EntityMetadataCache.getDataEntityType(summaryEntityName);
        } catch (Exception e) {
            // no summary entity yet: properties are built from the dimensions below
        }
        DynamicObjectCollection dimensionCol = param.getDimensionCol();
        for (DynamicObject dynamicObject : dimensionCol) {
            DynamicObject dimObj = dynamicObject.getDynamicObject("fbasedataid");
            String propertyName = dimObj.getString("number");
            IDataEntityProperty property = entityType == null ? createProperty(dimObj) : entityType.findProperty(propertyName);
            if (property instanceof BasedataProp) {
                modelDimensionCol.stream().filter(row -> propertyName.equals(row.getString("dimension.number")))
                        .findFirst().ifPresent(object -> processBasedataProp(property, columnList, object.getDynamicObject("dimension"), true));
            } else if (property instanceof ComboProp) {
                ExcelColumn ec = new ExcelColumn();
                ec.setProperty(property);
                ec.setNumber(propertyName);
                ec.setName(property.getDisplayName().toString());
                ec.setMustInput(true);
                ec.setDataType(DataType.StringType);
                List<ValueMapItem> items = ((ComboProp) property).getComboItems();
                // LinkedHashMap keeps the combo items in their declared order. It maps stored
                // value to display name: an item with value "1" and name "Yes" puts "1" -> "Yes",
                // so exportData writes "Yes" for a stored "1".
                LinkedHashMap<String, String> comboMap = new LinkedHashMap<>(items.size());
                for (ValueMapItem item : items) {
                    comboMap.put(item.getValue(), item.getName().toString());
                }
                ec.setComboMap(comboMap);
                columnList.add(ec);
            } else if (property instanceof DateTimeProp) {
                ExcelColumn ec = new ExcelColumn();
                ec.setProperty(property);
                ec.setNumber(propertyName);
                ec.setName(property.getDisplayName().toString());
                ec.setMustInput(true);
                ec.setDataType(DataType.TimestampType);
                columnList.add(ec);
            } else {
                ExcelColumn ec = new ExcelColumn();
                ec.setProperty(property);
                ec.setNumber(propertyName);
                ec.setName(property.getDisplayName().toString());
                ec.setMustInput(true);
                ec.setDataType(DataType.StringType);
                columnList.add(ec);
            }
        }
        return columnList;
    }

    /**
     * Returns null for an empty column list, which createExcel treats as "no file". Row 0 holds
     * the title in column 2, row 1 the required-field remark, row 2 the dimension numbers, and row
     * 3 the display names. Data begins at row 4, which is where combo drop-downs are attached and
     * where exportData starts writing.
     */
    @Override
    public SXSSFWorkbook buildTemplate(List<ExcelColumn> excelColumnList) {
        if (excelColumnList.isEmpty()) {
            return null;
        }
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet1 = workbook.createSheet(SHEETNAME);
        SXSSFRow titleRow = getRow(sheet1, 0);
        SXSSFRow remarkRow = getRow(sheet1, 1);
        SXSSFRow dimensionNumberRow = getRow(sheet1, 2);
        SXSSFRow dimensionNameRow = getRow(sheet1, 3);
        createCell(titleRow, 2, getCellStyle(workbook, true, false, false)).setCellValue(ResManager.loadKDString("导入计算范围",
                "ComputeRuleDimExportHandler_1", "fi-pa-business", new Object[0]));
        createCell(remarkRow, 0, getCellStyle(workbook, false, true, false)).setCellValue(ResManager.loadKDString("注：红色字段为必填项",
                "ComputeRuleDimExportHandler_2", "fi-pa-business", new Object[0]));
        for (int i = 0; i < excelColumnList.size(); i++) {
            ExcelColumn column = excelColumnList.get(i);
            if (column.getComboMap() != null && !column.getComboMap().isEmpty()) {
                createCellCombo(sheet1, 4, i, column.getComboMap());
            }
            createCell(dimensionNumberRow, i, getCellStyle(workbook, false, false, false)).setCellValue(column.getNumber());
            // Required names get a trailing "*" and the same style flag that the remark cell uses.
            // Because buildExcelColumnList sets every column as required, every name cell gets the
            // star.
            createCell(dimensionNameRow, i, getCellStyle(workbook, false, column.isMustInput(), true)).setCellValue(column.isMustInput() ? column.getName() + "*" : column.getName());
        }
        return workbook;
    }

    @Override
    public String downloadTemplate(ExportParam param) {
        // Passes no callback, so the file holds only the header rows and combo drop-downs.
        String fileName = ResManager.loadKDString("导入计算范围模版.xlsx", "ComputeRuleDimExportHandler_3", "fi-pa-business", new Object[0]);
        return createExcel(param, fileName, null);
    }

    /**
     * Runs in a fixed order: columns, then template, then the optional consumer that fills data
     * rows, then writing to a temp file. The file is then reopened and saved to the temp file
     * cache under fileName with a lifetime argument of 60, and the cache's URL is returned.
     * Returns null when there are no columns. Any exception is rethrown as a KDBizException with
     * an empty error code and the cause's message. The finally block closes both streams and the
     * workbook, logging close failures instead of throwing, and deletes the temp file.
     */
    private String createExcel(ExportParam param, String fileName, BiConsumer<SXSSFWorkbook, List<ExcelColumn>> consumer) {
        OutputStream fos = null;
        FileInputStream fis = null;
        SXSSFWorkbook workbook = null;
        File temp = null;
        try {
            List<ExcelColumn> columnList = buildExcelColumnList(param);
            workbook = buildTemplate(columnList);
            if (workbook == null) {
                return null;
            }
            if (consumer != null) {
                consumer.accept(workbook, columnList);
            }
            // The random UUID gives each call its own temp file; FilenameUtils.getName strips any
            // path part from the prefix.
            temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");
            fos = new FileOutputStream(temp);
            workbook.write(fos);
            fis = new FileInputStream(temp);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, fis, 60);
            fis.close();
            return url;
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (temp != null) {
                temp.delete();
            }
        }
    }

    @Override
    public String exportData(ExportParam param) {
        LocalDate now = LocalDate.now();
        // Month and day, each padded to two digits, fill the %s of the file name; for 5 March this
        // gives "0305".
        String dateStr = String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth());
        String fileName = String.format(ResManager.loadKDString("计算范围导出数据_%s.xlsx", "ComputeRuleDimExportHandler_4", "fi-pa-business", new Object[0]), dateStr);
        TableValueSetter tableValueSetter = param.getTableValueSetter();
        return createExcel(param, fileName, (workbook, excelColumnList) -> {
            // When the param has no table data, the callback writes nothing and the export equals
            // the template.
            if (tableValueSetter != null) {
                int rowCount = tableValueSetter.getCount();
                SXSSFSheet sheet1 = workbook.getSheet(SHEETNAME);
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    // Skips the four header rows: setter row 0 goes to sheet row 4, row 1 to sheet
                    // row 5, and so on.
                    int realRowIndex = rowIndex + 4;
                    SXSSFRow dataRow = getRow(sheet1, realRowIndex);
                    for (int i = 0; i < excelColumnList.size(); i++) {
                        ExcelColumn column = excelColumnList.get(i);
                        // Values are read by the column number, which is the dimension number, so
                        // the setter's field names must equal those numbers.
                        Object value = tableValueSetter.get(column.getNumber(), rowIndex);
                        SXSSFCell cell = createCell(dataRow, i, getCellStyle(workbook, false, false, false));
                        if (DataType.StringType.equals(column.getDataType())) {
                            if (column.getProperty() instanceof ComboProp) {
                                // A combo value with no entry in the map yields null, giving a
                                // cell with no text.
                                String displayValue = column.getComboMap().get(value);
                                cell.setCellValue(displayValue);
                            } else {
                                cell.setCellValue((String) value);
                            }
                        } else if (DataType.TimestampType.equals(column.getDataType())) {
                            cell.setCellValue((Date) value);
                        } else if (DataType.BigDecimalType.equals(column.getDataType())) {
                            cell.setCellValue(((BigDecimal) value).doubleValue());
                        }
                    }
                }
            }
        });
    }

    /**
     * Parses the file with uploadBase into per-column value lists plus an error map keyed by row
     * index. Required base-data columns are first replaced with the ids from
     * queryBasedataMappingId, which receives the same error map. This runs before filtering so
     * that mapping errors also remove their rows. Only required columns go into the returned
     * TableValueSetter, keyed by property name. The tuple holds null, the setter, and the error
     * map.
     */
    @Override
    public ThreeValueTuple<String, Object, Map<Integer, List<String>>> importData(ImportFile importFile, ExportParam param) {
        List<ExcelColumn> excelColumnList = buildExcelColumnList(param);
        ThreeValueTuple<List<ColumnData>, Object, Map<Integer, List<String>>> fileData = uploadBase(importFile, excelColumnList);
        List<ColumnData> columnDataList = fileData.getKey();
        Map<Integer, List<String>> errorLoggerMap = fileData.getValue();
        for (ColumnData columnData : columnDataList) {
            if (columnData.getEc().isMustInput() && columnData.getEc().getProperty() instanceof BasedataProp) {
                columnData.setDataList(queryBasedataMappingId(columnData, errorLoggerMap));
            }
        }
        TableValueSetter tableValueSetter = new TableValueSetter();
        for (ColumnData columnData : columnDataList) {
            if (columnData.getEc().isMustInput()) {
                // Every column is filtered against the same error map, so the fields in the setter
                // stay aligned row by row.
                List<Object> successList = processErrorRowValue(columnData.getDataList(), errorLoggerMap);
                tableValueSetter.addField(columnData.getEc().getProperty().getName(), successList.toArray());
            }
        }
        return new ThreeValueTuple<>(null, tableValueSetter, errorLoggerMap);
    }

    @Override
    protected String getFormIdName() {
        return ResManager.loadKDString("计算范围", "ComputeRuleDimExportHandler_5", "fi-pa-business", new Object[0]);
    }

    /**
     * Keeps the values whose list index has no key in errorLoggerMap, which assumes the map keys
     * are zero-based indexes into the list. For example, values [a, b, c] with an error logged at
     * key 1 give [a, c].
     */
    private List<Object> processErrorRowValue(List<Object> valueList, Map<Integer, List<String>> errorLoggerMap) {
        List<Object> successList = new ArrayList<>(valueList.size());
        for (int index = 0; index < valueList.size(); index++) {
            if (!errorLoggerMap.containsKey(index)) {
                successList.add(valueList.get(index));
            }
        }
        return successList;
    }
}
