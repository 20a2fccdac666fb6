package kd.fi.pa.export.excel;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataType;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.model.impl.ThreeValueTuple;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * What the Excel handlers share: rows, cells and styles, combo drop-downs, the columns of a
 * base-data dimension, properties built from dimensions, and reading an upload back against the
 * columns. Every sheet has the same layout: row 2 holds the column numbers, row 3 their names and
 * data starts at row 4 (all zero-based). Errors of an upload are keyed by the zero-based index of
 * the data row, the index into each column's value list.
 */
public abstract class BaseExportHandler {
    private static final Log logger = LogFactory.getLog(BaseExportHandler.class);
    private static final int NUMBER_ROW = 2;
    private static final int DATA_ROW = 4;
    /** The longest text an explicit drop-down list may hold; longer lists go to a hidden sheet. */
    private static final int MAX_EXPLICIT_LIST = 255;
    /** The styles made for the last workbook, one per flag combination: a workbook holds few styles. */
    private Workbook styleWorkbook;
    private final Map<Integer, CellStyle> styles = new HashMap<>();

    /** The name of the data the handler moves, for messages. */
    protected String getFormIdName() {
        return "";
    }

    protected SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }

    protected SXSSFCell createCell(SXSSFRow row, int columnIndex, CellStyle style) {
        SXSSFCell cell = row.createCell(columnIndex);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * A title is bold and large, a required cell has a red font, a header cell is bold on a grey
     * fill; flags combine.
     */
    protected synchronized CellStyle getCellStyle(Workbook workbook, boolean title, boolean mustInput, boolean header) {
        if (workbook != styleWorkbook) {
            styleWorkbook = workbook;
            styles.clear();
        }
        int key = (title ? 1 : 0) | (mustInput ? 2 : 0) | (header ? 4 : 0);
        return styles.computeIfAbsent(key, k -> {
            CellStyle style = workbook.createCellStyle();
            Font font = workbook.createFont();
            font.setBold(title || header);
            if (title) {
                font.setFontHeightInPoints((short) 14);
            }
            if (mustInput) {
                font.setColor(IndexedColors.RED.getIndex());
            }
            if (header) {
                style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            style.setFont(font);
            return style;
        });
    }

    /**
     * A drop-down of the combo's display names on the column, from firstRow to the sheet's last
     * row. Lists too long for an explicit list are written to a hidden sheet and referenced.
     */
    protected void createCellCombo(SXSSFSheet sheet, int firstRow, int columnIndex, Map<String, String> comboMap) {
        String[] names = comboMap.values().toArray(new String[0]);
        DataValidationHelper helper = sheet.getDataValidationHelper();
        DataValidationConstraint constraint;
        if (String.join(",", names).length() <= MAX_EXPLICIT_LIST) {
            constraint = helper.createExplicitListConstraint(names);
        } else {
            Workbook workbook = sheet.getWorkbook();
            String listSheetName = "combo_" + columnIndex;
            Sheet listSheet = workbook.createSheet(listSheetName);
            for (int i = 0; i < names.length; i++) {
                listSheet.createRow(i).createCell(0).setCellValue(names[i]);
            }
            workbook.setSheetHidden(workbook.getSheetIndex(listSheet), true);
            constraint = helper.createFormulaListConstraint(listSheetName + "!$A$1:$A$" + names.length);
        }
        CellRangeAddressList range = new CellRangeAddressList(firstRow,
                SpreadsheetVersion.EXCEL2007.getLastRowIndex(), columnIndex, columnIndex);
        DataValidation validation = helper.createValidation(constraint, range);
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    /**
     * The property a dimension stands for when the model has no summary entity, named by the
     * dimension's number: base data (and assistant data) refer to the dimension's source entity,
     * assistant data to its group as well, an enumeration becomes a combo of its values, a date a
     * date-time, anything else text.
     */
    protected IDataEntityProperty createProperty(DynamicObject dimObj) {
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
        DynamicProperty property;
        if (type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA) {
            BasedataProp basedataProp = type == DimensionTypeEnum.ASSISTANTDATA ? new AssistantProp() : new BasedataProp();
            String source = dimObj.getString("dimensionsource.number");
            basedataProp.setBaseEntityId(source == null || source.isEmpty() ? "bos_assistantdata_detail" : source);
            if (basedataProp instanceof AssistantProp) {
                ((AssistantProp) basedataProp).setAsstTypeId(dimObj.getString("assistantsource.id"));
            }
            property = basedataProp;
        } else if (type == DimensionTypeEnum.DENUMS) {
            ComboProp comboProp = new ComboProp();
            List<ValueMapItem> items = new ArrayList<>();
            for (DynamicObject row : dimObj.getDynamicObjectCollection("entryentityenums")) {
                items.add(new ValueMapItem("", row.getString("value"), new LocaleString(row.getString("title"))));
            }
            comboProp.setComboItems(items);
            property = comboProp;
        } else if (type == DimensionTypeEnum.DATE) {
            property = new DateTimeProp();
        } else {
            property = new TextProp();
        }
        property.setName(dimObj.getString("number"));
        property.setDisplayName(new LocaleString(dimObj.getString("name")));
        return property;
    }

    /**
     * Adds the two columns of a base-data dimension: its number column (number = property name),
     * required as asked, which import maps to ids, and an optional name column (number =
     * property name + ".name") for the reader. Both are named after the dimension.
     */
    protected void processBasedataProp(IDataEntityProperty property, List<ExcelColumn> columnList,
            DynamicObject dimension, boolean mustInput) {
        String displayName = dimension != null && dimension.getString("name") != null ? dimension.getString("name")
                : property.getDisplayName().toString();
        ExcelColumn numberColumn = new ExcelColumn();
        numberColumn.setProperty(property);
        numberColumn.setNumber(property.getName());
        numberColumn.setName(displayName);
        numberColumn.setMustInput(mustInput);
        numberColumn.setDataType(DataType.StringType);
        columnList.add(numberColumn);
        ExcelColumn nameColumn = new ExcelColumn();
        nameColumn.setProperty(property);
        nameColumn.setNumber(property.getName() + ".name");
        nameColumn.setName(ResManager.loadKDString("%s.名称", "BaseExportHandler_0", "fi-pa-business", displayName));
        nameColumn.setMustInput(false);
        nameColumn.setDataType(DataType.StringType);
        columnList.add(nameColumn);
    }

    /**
     * Reads the uploaded workbook's first sheet against the columns, found by their numbers in
     * row 2, from row 4 to the last row holding a value. Each column gets one value per data row: text (a combo name
     * turned back into its value), a date, or a decimal. An empty required cell, an unknown combo
     * name or an unreadable number logs an error for that row. Returns the column values, null,
     * and the errors by data row index.
     */
    protected ThreeValueTuple<List<ColumnData>, Object, Map<Integer, List<String>>> uploadBase(ImportFile importFile,
            List<ExcelColumn> excelColumnList) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(importFile.getUrl());
        if (in == null) {
            throw new KDBizException(ResManager.loadKDString("上传的文件已失效，请重新上传。", "BaseExportHandler_1",
                    "fi-pa-business"));
        }
        List<ColumnData> columnDataList = new ArrayList<>(excelColumnList.size());
        Map<Integer, List<String>> errorLoggerMap = new TreeMap<>();
        try (InputStream stream = in; Workbook workbook = WorkbookFactory.create(stream)) {
            Sheet sheet = workbook.getSheetAt(0);
            int[] cellIndexes = findColumns(sheet.getRow(NUMBER_ROW), excelColumnList);
            for (ExcelColumn column : excelColumnList) {
                columnDataList.add(new ColumnData(column));
            }
            DataFormatter formatter = new DataFormatter();
            int lastRow = sheet.getLastRowNum();
            while (lastRow >= DATA_ROW && isBlankRow(sheet.getRow(lastRow), cellIndexes, formatter)) {
                lastRow--;
            }
            for (int rowIndex = DATA_ROW; rowIndex <= lastRow; rowIndex++) {
                Row row = sheet.getRow(rowIndex);
                for (int i = 0; i < excelColumnList.size(); i++) {
                    Cell cell = row == null ? null : row.getCell(cellIndexes[i]);
                    Object value = readCell(cell, excelColumnList.get(i), formatter, rowIndex - DATA_ROW,
                            errorLoggerMap);
                    columnDataList.get(i).getDataList().add(value);
                }
            }
        } catch (IOException e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
        return new ThreeValueTuple<>(columnDataList, null, errorLoggerMap);
    }

    /**
     * Replaces the base-data numbers of a column by the ids of the objects with those numbers in
     * the property's entity, within its group for assistant data. An empty cell gives null; a
     * number with no object logs an error for its row and gives null.
     */
    protected List<Object> queryBasedataMappingId(ColumnData columnData, Map<Integer, List<String>> errorLoggerMap) {
        BasedataProp property = (BasedataProp) columnData.getEc().getProperty();
        List<Object> numbers = columnData.getDataList();
        Set<Object> numberSet = new HashSet<>(numbers);
        numberSet.remove(null);
        Map<String, Object> idByNumber = new HashMap<>();
        if (!numberSet.isEmpty()) {
            QFilter filter = new QFilter("number", "in", numberSet);
            if (property instanceof AssistantProp) {
                filter.and(new QFilter("group", "=", ((AssistantProp) property).getAsstTypeId()));
            }
            for (DynamicObject obj : QueryServiceHelper.query(property.getBaseEntityId(), "id, number", filter.toArray())) {
                idByNumber.put(obj.getString("number"), obj.get("id"));
            }
        }
        List<Object> ids = new ArrayList<>(numbers.size());
        for (int i = 0; i < numbers.size(); i++) {
            Object number = numbers.get(i);
            Object id = number == null ? null : idByNumber.get(number.toString());
            if (number != null && id == null) {
                addError(errorLoggerMap, i, ResManager.loadKDString("第%1$s行：%2$s中没有编码为%3$s的数据。",
                        "BaseExportHandler_2", "fi-pa-business", excelRow(i), columnData.getEc().getName(), number));
            }
            ids.add(id);
        }
        return ids;
    }

    private int[] findColumns(Row numberRow, List<ExcelColumn> excelColumnList) {
        Map<String, Integer> indexByNumber = new HashMap<>();
        if (numberRow != null) {
            for (Cell cell : numberRow) {
                if (cell.getCellType() == CellType.STRING) {
                    indexByNumber.put(cell.getStringCellValue(), cell.getColumnIndex());
                }
            }
        }
        int[] cellIndexes = new int[excelColumnList.size()];
        for (int i = 0; i < cellIndexes.length; i++) {
            Integer index = indexByNumber.get(excelColumnList.get(i).getNumber());
            if (index == null) {
                throw new KDBizException(ResManager.loadKDString("文件不是%1$s的导入模板：缺少列%2$s。",
                        "BaseExportHandler_3", "fi-pa-business", getFormIdName(), excelColumnList.get(i).getNumber()));
            }
            cellIndexes[i] = index;
        }
        return cellIndexes;
    }

    private boolean isBlankRow(Row row, int[] cellIndexes, DataFormatter formatter) {
        if (row == null) {
            return true;
        }
        for (int cellIndex : cellIndexes) {
            if (!formatter.formatCellValue(row.getCell(cellIndex)).trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private Object readCell(Cell cell, ExcelColumn column, DataFormatter formatter, int dataIndex,
            Map<Integer, List<String>> errorLoggerMap) {
        String text = formatter.formatCellValue(cell).trim();
        if (text.isEmpty()) {
            if (column.isMustInput()) {
                addError(errorLoggerMap, dataIndex, ResManager.loadKDString("第%1$s行：%2$s为必填项。",
                        "BaseExportHandler_4", "fi-pa-business", excelRow(dataIndex), column.getName()));
            }
            return null;
        }
        DataType dataType = column.getDataType();
        if (dataType == DataType.DateType || dataType == DataType.TimestampType) {
            if (cell.getCellType() == CellType.NUMERIC) {
                return cell.getDateCellValue();
            }
        } else if (dataType == DataType.BigDecimalType) {
            if (cell.getCellType() == CellType.NUMERIC) {
                return BigDecimal.valueOf(cell.getNumericCellValue());
            }
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException e) {
                // reported below
            }
        } else if (column.getComboMap() != null && !column.getComboMap().isEmpty()) {
            for (Map.Entry<String, String> item : column.getComboMap().entrySet()) {
                if (text.equals(item.getValue())) {
                    return item.getKey();
                }
            }
        } else {
            return text;
        }
        addError(errorLoggerMap, dataIndex, ResManager.loadKDString("第%1$s行：%2$s的值%3$s无效。",
                "BaseExportHandler_5", "fi-pa-business", excelRow(dataIndex), column.getName(), text));
        return null;
    }

    /** The row number a reader sees in Excel for a data row index. */
    private static int excelRow(int dataIndex) {
        return dataIndex + DATA_ROW + 1;
    }

    private static void addError(Map<Integer, List<String>> errorLoggerMap, int dataIndex, String message) {
        errorLoggerMap.computeIfAbsent(dataIndex, k -> new ArrayList<>()).add(message);
    }
}
