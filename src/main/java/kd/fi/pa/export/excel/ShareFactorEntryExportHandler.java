/*
 * Builds, exports and imports Excel sheets of share factor entry values for an analysis model.
 * buildExcelColumnList derives one column per selected dimension plus a mandatory value column.
 * buildTemplate lays out four header rows from that list, and createExcel writes the workbook to a
 * temp file and publishes it through the temp file cache. downloadTemplate adds nothing to the
 * header, exportData fills data rows from a TableValueSetter, and importData reads an uploaded
 * file against the same columns, resolves basedata ids and drops rows that logged errors. All
 * three paths rebuild the column list the same way, so column positions and numbers line up
 * between template, export and import.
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
import java.util.Optional;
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
import kd.bos.entity.property.EntryProp;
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
 * Declares no instance fields of its own; every call rebuilds its columns from the ExportParam it
 * is given.
 */
public class ShareFactorEntryExportHandler  extends BaseExportHandler implements IExcelExportHandler{

    private static final Log logger = LogFactory.getLog(ShareFactorEntryExportHandler.class);

    /**
     * Name of the only sheet created; exportData looks the sheet up again by this name, so both
     * uses must agree.
     */
    private static final String SHEETNAME = "sheet1";

    /**
     * Columns follow param.getDimensionCol() order, with the value column always last. Each
     * dimension's number becomes the column number, which exportData also uses as the field key
     * into the TableValueSetter.
     */
    public List<ExcelColumn> buildExcelColumnList(ExportParam param) {
        List<ExcelColumn> columnList = new ArrayList<>(10);
        DynamicObject analysisModelObj = param.getAnalysisModelObj();
        DynamicObjectCollection modelDimensionCol = analysisModelObj.getDynamicObjectCollection("dimension_entry");
        AnalysisModelTable anaTable = new AnalysisModelTable(analysisModelObj);
        String summaryEntityName = anaTable.buildSummaryEntityNum();
        // Stays null when the summary entity metadata lookup throws; every dimension then gets its
        // property from createProperty instead of from the summary entity.
        MainEntityType entityType = null;
        try {
            entityType = EntityMetadataCache.getDataEntityType(summaryEntityName);
        }catch (Exception e) {
            // no summary entity metadata: properties are built from the dimension objects instead
        }
        IDataEntityProperty entryPro = param.getEntryProp();
        DynamicObjectCollection dimensionCol = param.getDimensionCol();
        for (DynamicObject dynamicObject : dimensionCol) {
            DynamicObject dimObj = dynamicObject.getDynamicObject("fbasedataid");
            String propertyName = dimObj.getString("number");
            IDataEntityProperty property = entityType == null ? createProperty(dimObj) : entityType.findProperty(propertyName);
            if(property instanceof BasedataProp){
                // Finds the model dimension row with the same number so its dimension object can
                // be passed on; get() throws if the model has no such dimension, so every selected
                // dimension must also appear in the model's dimension_entry.
                Optional<DynamicObject> dim = modelDimensionCol.stream().filter(row -> {
                    String number = row.getString("dimension.number");
                    return propertyName.equals(number);
                }).findFirst();
                // Unlike the other branches, column creation here is left to processBasedataProp,
                // which appends to columnList itself.
                processBasedataProp(property, columnList, dim.get().getDynamicObject("dimension"), false);
            }  else if(property instanceof ComboProp) {
                ExcelColumn ec = new ExcelColumn();
                ec.setProperty(property);
                ec.setNumber(propertyName);
                ec.setName(property.getDisplayName().toString());
                ec.setMustInput(false);
                ec.setDataType(DataType.StringType);
                // Combo values map to their display names in item order; the map later drives the
                // template dropdown and turns stored values into names on export.
                List<ValueMapItem> items = ((ComboProp)property).getComboItems();
                LinkedHashMap<String,String> comboMap =  new LinkedHashMap<>(items.size());
                for (ValueMapItem item : items) {
                    comboMap.put(item.getValue(), item.getName().toString());
                }
                ec.setComboMap(comboMap);
                columnList.add(ec);
            }  else if(property instanceof DateTimeProp) {
                ExcelColumn ec = new ExcelColumn();
                ec.setProperty(property);
                ec.setNumber(propertyName);
                ec.setName(property.getDisplayName().toString());
                ec.setMustInput(false);
                ec.setDataType(DataType.TimestampType);
                columnList.add(ec);
            }  else {
                ExcelColumn ec = new ExcelColumn();
                ec.setProperty(property);
                ec.setNumber(propertyName);
                ec.setName(property.getDisplayName().toString());
                ec.setMustInput(false);
                ec.setDataType(DataType.StringType);
                columnList.add(ec);
            }
        }
        ExcelColumn ec = new ExcelColumn();
        // The entry property must be an EntryProp, or this cast fails; the value column takes the
        // entry row's value property, so imported values are stored under that field's name.
        ec.setProperty(((EntryProp)entryPro)._collectionItemPropertyType.getProperty("value"));
        ec.setNumber("value");
        ec.setName(ResManager.loadKDString("值", "ShareFactorEntryExportHandler_0", "fi-pa-business", new Object[0]));
        ec.setMustInput(true);
        ec.setDataType(DataType.BigDecimalType);
        columnList.add(ec);
        return columnList;
    }

    /**
     * Returns null only for an empty column list, which createExcel treats as nothing to generate.
     * Row 0 holds the title in column 2, row 1 the remark, row 2 the column numbers and row 3 the
     * display names; data rows start at row 4.
     */
    public SXSSFWorkbook buildTemplate(List<ExcelColumn> excelColumnList){
        if(excelColumnList.isEmpty()){
            return null;
        }else {
            SXSSFWorkbook workbook = new SXSSFWorkbook();
            SXSSFSheet sheet1 = workbook.createSheet(SHEETNAME);
            SXSSFRow titleRow = getRow(sheet1, 0);
            SXSSFRow remarkRow = getRow(sheet1, 1);
            SXSSFRow dimensionNumberRow = getRow(sheet1,2);
            SXSSFRow dimensionNameRow = getRow(sheet1,3);
            createCell(titleRow, 2, getCellStyle(workbook,true, false, false)).setCellValue(ResManager.loadKDString("导入分摊因子值", "ShareFactorEntryExportHandler_1", "fi-pa-business", new Object[0]));
            createCell(remarkRow, 0, getCellStyle(workbook,false,true,false)).setCellValue(ResManager.loadKDString("注：红色字段为必填项", "ShareFactorEntryExportHandler_2", "fi-pa-business", new Object[0]));
            for(int i = 0;i<excelColumnList.size();i++){
                ExcelColumn column = excelColumnList.get(i);
                // Combo columns get a dropdown built from row 4, the first data row, in the
                // column's own index.
                if(column.getComboMap() != null && ! column.getComboMap().isEmpty()){
                    createCellCombo(sheet1, 4, i, column.getComboMap());
                }
                createCell(dimensionNumberRow,i,getCellStyle(workbook,false,false,false)).setCellValue(column.getNumber());
                // Mandatory names get a trailing asterisk, so the value column's heading reads its
                // name followed by *.
                createCell(dimensionNameRow,i,getCellStyle(workbook,false,column.isMustInput(),true)).setCellValue(column.isMustInput() ? column.getName()+"*" : column.getName());
            }
            return workbook;
        }
    }

    /**
     * Builds the columns and template, lets the consumer fill data, writes the workbook to a temp
     * .xlsx file, then stores that file's content in the temp file cache under fileName and
     * returns the resulting URL. Any exception, including one thrown by the consumer, is rethrown
     * as a KDBizException carrying its message.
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
                // 当前集合为空, 不需要生成内容
                return null;
            }
            // 数据赋值
            if (consumer != null) {
                consumer.accept(workbook, columnList);
            }
            // The workbook is staged on disk because the cache call takes an input stream rather
            // than the workbook.
            temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");
            fos = new FileOutputStream(temp);
            workbook.write(fos);
            fis = new FileInputStream(temp);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName,fis, 1 * 60);
            // fis is closed again in finally; a second close on a FileInputStream has no effect.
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

    /**
     * A null consumer leaves only the header rows, so the result is an empty template.
     */
    public String downloadTemplate(ExportParam param) {
        String fileName = ResManager.loadKDString("导入分摊因子值模板Excel.xlsx", "ShareFactorEntryExportHandler_3", "fi-pa-business", new Object[0]);
        return createExcel(param, fileName, null);
    }

    public String exportData(ExportParam param) {
        LocalDate now = LocalDate.now();
        // Month and day, zero-padded: 5 March gives "0305", which fills the file name pattern.
        String dateStr = String.format("%02d%02d",
                now.getMonthValue(),
                now.getDayOfMonth());
        String fileName = String.format(ResManager.loadKDString("分摊因子导出分录数据_%s.xlsx", "ShareFactorEntryExportHandler_4", "fi-pa-business", new Object[0]),dateStr);
        TableValueSetter tableValueSetter = param.getTableValueSetter();
        // Row i of the TableValueSetter goes to sheet row i + 4, just below the header. Values are
        // read by column number, so the setter's field names must match the column numbers. A null
        // setter yields a header-only file.
        return createExcel(param, fileName, (workbook, excelColumnList) -> {
            if(tableValueSetter != null){
                int rowCount = tableValueSetter.getCount();
                SXSSFSheet sheet1 = workbook.getSheet(SHEETNAME);
                for(int rowIndex = 0;rowIndex<rowCount;rowIndex++){
                    int realRowIndex = rowIndex + 4;
                    SXSSFRow dataRow = getRow(sheet1, realRowIndex);
                    for(int i = 0;i<excelColumnList.size();i++){
                        ExcelColumn column = excelColumnList.get(i);
                        Object value = tableValueSetter.get(column.getNumber(), rowIndex);
                        SXSSFCell cell = createCell(dataRow, i, getCellStyle(workbook,false, false, false));
                        if(DataType.StringType.equals(column.getDataType())){
                            if(column.getProperty() instanceof ComboProp){
                                // Combo columns write the display name mapped from the stored
                                // value rather than the value itself.
                                String displayValue = column.getComboMap().get(value);
                                cell.setCellValue(displayValue);
                            }else {
                                cell.setCellValue((String)value);
                            }
                        }else if(DataType.TimestampType.equals(column.getDataType())){
                            cell.setCellValue((Date)value);
                        }else if(DataType.BigDecimalType.equals(column.getDataType())){
                            // The value column is written as a double, so every row must hold a
                            // non-null BigDecimal; 12.50, for example, is written as 12.5.
                            cell.setCellValue(((BigDecimal)value).doubleValue());
                        }
                    }
                }

            }
        });
    }

    /**
     * uploadBase returns the parsed column data plus a map from row index to error messages for
     * the file. Basedata id columns are then resolved by queryBasedataMappingId, which receives
     * the same map. Each kept column is added to a new TableValueSetter under its property name,
     * with errored rows removed. The first tuple element is always null.
     */
    public ThreeValueTuple<String, Object, Map<Integer, List<String>>> importData(ImportFile importFile, ExportParam param) {
        List<ExcelColumn> excelColumnList = buildExcelColumnList(param);
        ThreeValueTuple<List<ColumnData>, Object, Map<Integer, List<String>>> fileData = uploadBase(importFile, excelColumnList);
        List<ColumnData> columnDataList = fileData.getKey();
        Map<Integer, List<String>> errorLoggerMap = fileData.getValue();
        for (ColumnData columnData : columnDataList) {
            if(columnData.getEc().getProperty() instanceof BasedataProp && ! isBaseDataNameColumn(columnData)){
                // 基础资料ID形式
                columnData.setDataList(queryBasedataMappingId(columnData, errorLoggerMap));
            }
        }
        TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
        for (ColumnData columnData : columnDataList) {
            // Optional basedata name columns are read from the file but not passed into the
            // result.
            if(isBaseDataNameColumn(columnData) && ! columnData.getEc().isMustInput()){
                continue;
            }
            // 值类型的  删除出错行的
            List<Object> successList = processErrorRowValue(columnData.getDataList(), errorLoggerMap);
            // Every column is filtered with the same error map, so a row dropped from one column
            // is dropped from all, and the setter's columns stay aligned row by row.
            tableValueSetter.addField(columnData.getEc().getProperty().getName(), successList.toArray());
        }
        return new ThreeValueTuple<>(null, tableValueSetter, errorLoggerMap);
    }

    /**
     * A name column is a basedata column whose number equals the property name plus ".name"; for a
     * property dept that number is dept.name. Any other basedata column counts as an id column,
     * and non-basedata columns are never name columns.
     */
    private boolean isBaseDataNameColumn(ColumnData columnData){
        if(columnData.getEc().getProperty() instanceof BasedataProp) {
            BasedataProp baseDataProp = (BasedataProp) columnData.getEc().getProperty();
            String nameProp = baseDataProp.getName()+".name";
            return nameProp.equals(columnData.getEc().getNumber());
        }
        return false;
    }


    /**
     * Keeps the values whose list position is not a key of errorLoggerMap, in their original
     * order; values [a, b, c] with an error logged for index 1 give [a, c]. The map keys are
     * therefore taken as 0-based positions in each column's data list.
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
