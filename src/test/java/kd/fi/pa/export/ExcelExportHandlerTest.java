/*
 * Round-trips analysis-model data through the two Excel export handlers. Each test builds an
 * ExportParam from a model and its chosen dimensions, asks a handler for a template or an export
 * file, reopens that file from the temporary file cache and imports it again with the same
 * ExportParam. In the import result, the middle value is the rebuilt TableValueSetter. The last
 * value maps the index of each rejected input row to its messages, so the tests check the sheet
 * layout, the values written, and the values and errors read back. Model, org and material numbers
 * carry a generated id, so records saved by earlier runs don't match.
 */
package kd.fi.pa.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.Fixtures;
import kd.fi.pa.export.excel.ComputeRuleDimExportHandler;
import kd.fi.pa.export.excel.ExportParam;
import kd.fi.pa.export.excel.IExcelExportHandler;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.export.excel.ShareFactorEntryExportHandler;
import kd.fi.pa.model.impl.ThreeValueTuple;

class ExcelExportHandlerTest {

    /** Compute range of a model without a summary entity: a base-data, an enumeration, a text and a date dimension. */
    @Test
    void computeRangeTemplateExportImport() throws Exception {
        // Three orgs, each with its own number; the import has to turn each number back into that
        // org's primary key.
        DynamicObject[] orgs = orgs();
        ExportParam param = computeParam();
        IExcelExportHandler handler = new ComputeRuleDimExportHandler();

        // Row 2 holds the field keys and row 3 the captions, where a trailing * marks a required
        // column. The base-data org gets an extra key.name column, and because row 3 is the last
        // row, the template holds no data.
        XSSFSheet template = open(handler.downloadTemplate(param));
        assertEquals(List.of("org", "org.name", "channel", "memo", "day"), cells(template, 2));
        assertEquals(List.of("org*", "org.名称", "channel*", "memo*", "day*"), cells(template, 3));
        assertEquals(3, template.getLastRowNum());
        // Only the enumeration dimension gets a drop-down. Its list shows the titles rather than
        // the stored values, and it starts at column 2 of row 4, the first data row.
        List<XSSFDataValidation> validations = template.getDataValidations();
        assertEquals(1, validations.size());
        assertEquals(List.of("Online", "Store"), List.of(validations.get(0).getValidationConstraint().getExplicitListValues()));
        assertEquals(2, validations.get(0).getRegions().getCellRangeAddress(0).getFirstColumn());
        assertEquals(4, validations.get(0).getRegions().getCellRangeAddress(0).getFirstRow());

        // Channel holds the stored enumeration values 1 and 2, which the export must write out as
        // titles.
        TableValueSetter rows = new TableValueSetter("org", "org.name", "channel", "memo", "day");
        rows.addRow(orgs[0].getString("number"), orgs[0].getString("name"), "1", "a", Fixtures.date(2026, 1, 5));
        rows.addRow(orgs[1].getString("number"), orgs[1].getString("name"), "2", "b", Fixtures.date(2026, 2, 5));
        rows.addRow(orgs[2].getString("number"), orgs[2].getString("name"), "1", "c", Fixtures.date(2026, 3, 5));
        param.setTableValueSetter(rows);
        // exportData returns a temp-file cache key, and ImportFile reads that same key back below.
        String url = handler.exportData(param);
        XSSFSheet exported = open(url);
        // Three data rows fill rows 4 to 6. Row 5 is the second org, whose channel value 2 comes
        // out as Store.
        assertEquals(6, exported.getLastRowNum());
        assertEquals(List.of(orgs[1].getString("number"), orgs[1].getString("name"), "Store", "b"), cells(exported, 5).subList(0, 4));

        // The import maps titles back to values and org numbers to primary keys, and the org.name
        // column is not carried into the result, as the last check shows.
        ThreeValueTuple<String, Object, Map<Integer, List<String>>> result = handler.importData(new ImportFile(url), param);
        assertTrue(result.getValue().isEmpty(), result.getValue().toString());
        TableValueSetter imported = (TableValueSetter) result.getMiddle();
        assertEquals(3, imported.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(orgs[i].getPkValue(), imported.get("org", i));
            assertEquals(rows.get("channel", i), imported.get("channel", i));
            assertEquals(rows.get("memo", i), imported.get("memo", i));
            assertEquals(rows.get("day", i), imported.get("day", i));
        }
        assertEquals(null, imported.get("org.name", 0));
    }

    /** An unknown base-data number and an empty required cell each drop their row and log an error. */
    @Test
    void computeRangeImportDropsRowsWithErrors() {
        DynamicObject[] orgs = orgs();
        ExportParam param = computeParam();
        TableValueSetter rows = new TableValueSetter("org", "channel", "memo", "day");
        // Row 0 is valid, row 1 has an org number no org carries, and row 2 leaves the required
        // memo empty.
        rows.addRow(orgs[0].getString("number"), "2", "a", Fixtures.date(2026, 1, 5));
        rows.addRow("NOPE" + DB.genGlobalLongId(), "1", "b", Fixtures.date(2026, 1, 5));
        rows.addRow(orgs[2].getString("number"), "1", null, Fixtures.date(2026, 1, 5));
        param.setTableValueSetter(rows);
        ComputeRuleDimExportHandler handler = new ComputeRuleDimExportHandler();

        // The file is written by exportData and read straight back, so only the import's checks
        // decide which rows survive.
        ThreeValueTuple<String, Object, Map<Integer, List<String>>> result =
                handler.importData(new ImportFile(handler.exportData(param)), param);
        TableValueSetter imported = (TableValueSetter) result.getMiddle();
        assertEquals(1, imported.getCount());
        assertEquals(orgs[0].getPkValue(), imported.get("org", 0));
        assertEquals("2", imported.get("channel", 0));
        // Error keys are the zero-based input row indexes 1 and 2, while the message text counts
        // sheet rows. Input row 2 sits at sheet index 6, because data starts at 4, so it shows as
        // row 7.
        assertEquals(List.of(1, 2), new ArrayList<>(result.getValue().keySet()));
        assertTrue(result.getValue().get(1).get(0).contains("NOPE"), result.getValue().toString());
        assertTrue(result.getValue().get(2).get(0).startsWith("第7行"), result.getValue().toString());
    }

    /** Share factor values of a model with its summary entity: base-data dimensions and the value column. */
    @Test
    void shareFactorTemplateExportImport() throws Exception {
        DynamicObject model = Fixtures.analysisModel("SFX" + DB.genGlobalLongId(), false);
        // The share factor case creates the model's tables, which the compute range tests leave
        // out.
        Fixtures.analysisModelTables(model);
        DynamicObject[] orgs = orgs();
        ExportParam param = new ExportParam();
        param.setAnalysisModelObj(model);
        param.setDimensionCol(dimensionCol(Fixtures.dimension(model, "org"), Fixtures.dimension(model, "product")));
        // entryProp names the share_factor_entry entry of pa_sharefactor, whose value column the
        // template adds after the dimensions.
        param.setEntryProp(EntityMetadataCache.getDataEntityType("pa_sharefactor").findProperty("share_factor_entry"));
        ShareFactorEntryExportHandler handler = new ShareFactorEntryExportHandler();

        XSSFSheet template = open(handler.downloadTemplate(param));
        assertEquals(List.of("org", "org.name", "product", "product.name", "value"), cells(template, 2));
        // Column 4 is the value column, captioned 值 and marked required.
        assertEquals("值*", cells(template, 3).get(4));

        TableValueSetter rows = new TableValueSetter("org", "product", "value");
        String[] products = new String[3];
        // Each row gets a freshly saved material so its product number resolves on import; the
        // values 12.50, 3 and 0.25 differ in scale.
        for (int i = 0; i < 3; i++) {
            products[i] = "P" + DB.genGlobalLongId();
            Fixtures.save("bd_material", "number", products[i], "name", products[i]);
            rows.addRow(orgs[i].getString("number"), products[i], new BigDecimal(new String[]{"12.50", "3", "0.25"}[i]));
        }
        param.setTableValueSetter(rows);
        String url = handler.exportData(param);
        // Row 6 is the third data row. Both name columns are empty because the input rows gave no
        // names.
        assertEquals(List.of(orgs[2].getString("number"), "", products[2], "", "0.25"), cells(open(url), 6));

        ThreeValueTuple<String, Object, Map<Integer, List<String>>> result = handler.importData(new ImportFile(url), param);
        assertTrue(result.getValue().isEmpty(), result.getValue().toString());
        TableValueSetter imported = (TableValueSetter) result.getMiddle();
        assertEquals(3, imported.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(orgs[i].getPkValue(), imported.get("org", i));
            assertEquals(BusinessDataServiceHelper.loadSingle("bd_material", "id",
                    new kd.bos.orm.query.QFilter("number", "=", products[i]).toArray()).getPkValue(), imported.get("product", i));
            // compareTo is used rather than equals, since BigDecimal equals would tell 12.50 from
            // 12.5 if the import changed the scale.
            assertEquals(0, ((BigDecimal) rows.get("value", i)).compareTo((BigDecimal) imported.get("value", i)));
        }
    }

    /** An assistant-data dimension takes numbers of its own group only: another group's number is an error. */
    @Test
    void assistantDataNumbersAreLookedUpInTheDimensionsGroup() {
        // The region dimension draws on an assistant-data group, while a second group, G2, holds
        // another AD1 and the only AD9.
        DynamicObject model = Fixtures.analysisModel("ADX" + DB.genGlobalLongId(), false, new String[]{"region", "2", "G1"});
        DynamicObject region = Fixtures.dimension(model, "region");
        DynamicObject g2 = Fixtures.save("bos_assistantdatagroup", "number", "G2", "name", "G2");
        Fixtures.save("bos_assistantdata_detail", "number", "AD1", "name", "AD1", "group", g2);
        // Only this AD1 sits in the region dimension's own group, so it is the one the import must
        // resolve to.
        Object ad1 = Fixtures.save("bos_assistantdata_detail", "number", "AD1", "name", "AD1", "group",
                region.get("assistantsource_id")).getPkValue();
        Fixtures.save("bos_assistantdata_detail", "number", "AD9", "name", "AD9", "group", g2);
        ExportParam param = new ExportParam();
        param.setAnalysisModelObj(model);
        param.setDimensionCol(dimensionCol(region));
        param.setEntryProp(EntityMetadataCache.getDataEntityType("pa_sharefactor").findProperty("share_factor_entry"));
        TableValueSetter rows = new TableValueSetter("region", "value");
        rows.addRow("AD1", BigDecimal.ONE);
        rows.addRow("AD9", BigDecimal.ONE);
        param.setTableValueSetter(rows);
        // Both handlers must keep the AD1 row with its own group's id and reject AD9, reported
        // under input row 1.
        for (IExcelExportHandler handler : new IExcelExportHandler[]{new ComputeRuleDimExportHandler(),
                new ShareFactorEntryExportHandler()}) {
            ThreeValueTuple<String, Object, Map<Integer, List<String>>> result =
                    handler.importData(new ImportFile(handler.exportData(param)), param);
            TableValueSetter imported = (TableValueSetter) result.getMiddle();
            assertEquals(1, imported.getCount());
            assertEquals(ad1, imported.get("region", 0));
            assertEquals(List.of(1), new ArrayList<>(result.getValue().keySet()));
            assertTrue(result.getValue().get(1).get(0).contains("AD9"), result.getValue().toString());
        }
    }

    /**
     * Builds the compute range param from the model's org dimension plus three more. Channel is
     * type 3 with values 1 and 2 titled Online and Store, memo is type 4 and day is type 5; these
     * three are built in memory and never saved.
     */
    private static ExportParam computeParam() {
        DynamicObject model = Fixtures.analysisModel("CRX" + DB.genGlobalLongId(), false);
        DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
        channel.set("number", "channel");
        channel.set("name", "channel");
        channel.set("dimensiontype", "3");
        for (String[] item : new String[][]{{"1", "Online"}, {"2", "Store"}}) {
            DynamicObject row = channel.getDynamicObjectCollection("entryentityenums").addNew();
            row.set("value", item[0]);
            row.set("title", item[1]);
        }
        DynamicObject memo = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
        memo.set("number", "memo");
        memo.set("name", "memo");
        memo.set("dimensiontype", "4");
        DynamicObject day = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
        day.set("number", "day");
        day.set("name", "day");
        day.set("dimensiontype", "5");
        ExportParam param = new ExportParam();
        param.setAnalysisModelObj(model);
        param.setDimensionCol(dimensionCol(Fixtures.dimension(model, "org"), channel, memo, day));
        return param;
    }

    private static DynamicObject[] orgs() {
        DynamicObject[] orgs = new DynamicObject[3];
        // Each call saves three new orgs whose numbers are unique to the run.
        for (int i = 0; i < 3; i++) {
            orgs[i] = Fixtures.org("XO" + DB.genGlobalLongId());
        }
        return orgs;
    }

    /** The selected dimensions as the multi-base-data field of a share factor holds them. */
    private static kd.bos.dataentity.entity.DynamicObjectCollection dimensionCol(DynamicObject... dimensions) {
        // The factor object only carries the collection and is never saved. Each entry's
        // fbasedataid holds the whole dimension object, not its id.
        DynamicObject factor = BusinessDataServiceHelper.newDynamicObject("pa_sharefactor");
        for (DynamicObject dimension : dimensions) {
            factor.getDynamicObjectCollection("dimension").addNew().set("fbasedataid", dimension);
        }
        return factor.getDynamicObjectCollection("dimension");
    }

    private static XSSFSheet open(String url) throws Exception {
        // The handler's cache key opens the file, and only the first sheet is checked.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return new XSSFWorkbook(in).getSheetAt(0);
        }
    }

    private static List<String> cells(XSSFSheet sheet, int rowIndex) {
        // Reads one row as displayed text. DataFormatter turns numbers and dates into strings, and
        // missing or blank cells come out empty. getLastCellNum is one past the last cell, so the
        // loop covers the whole row.
        Row row = sheet.getRow(rowIndex);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < row.getLastCellNum(); i++) {
            values.add(new DataFormatter().formatCellValue(row.getCell(i)));
        }
        return values;
    }
}
