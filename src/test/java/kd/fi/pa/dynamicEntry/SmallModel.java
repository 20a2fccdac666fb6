package kd.fi.pa.dynamicEntry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.Fixtures;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * A small analysis model for the dynamic entry tests. Dimensions in model order: remark (text),
 * channel (enum A/B/C), account (base data), bizdate (date), period, org (required); measures
 * amount (2 places) and qty. Optionally its data tables and an adjustment type that puts bizdate
 * and qty first, hides remark and checks the given condition.
 */
public final class SmallModel {

    public final DynamicObject system;
    public final DynamicObject model;
    public final Map<String, DynamicObject> dims = new HashMap<>();
    public final Map<String, DynamicObject> measures = new HashMap<>();
    public String detailEntity;
    public DynamicObject adjustType;

    public SmallModel(String number, boolean withTables) {
        system = Fixtures.save("pa_analysissystem", "number", number, "name", number);
        model = BusinessDataServiceHelper.newDynamicObject("pa_analysismodel");
        model.set("id", DB.genLongId("pa_analysismodel"));
        model.set("number", number);
        model.set("name", number);
        model.set("analysis_system", system);
        String[][] defs = {{"remark", "4", null}, {"channel", "3", null}, {"account", "1", "bd_accountview"},
            {"bizdate", "5", null}, {"period", "1", "bd_period"}, {"org", "1", "bos_org"}};
        for (String[] d : defs) {
            DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
            dim.set("id", DB.genLongId("pa_dimension"));
            dim.set("number", d[0]);
            dim.set("name", d[0].toUpperCase());
            dim.set("dimensiontype", d[1]);
            dim.set("datetype", "1");
            if (d[2] != null) {
                dim.set("dimensionsource", Fixtures.save("bos_entityobject", "number", d[2], "name", d[2]));
            }
            if ("channel".equals(d[0])) {
                for (String v : new String[]{"A", "B", "C"}) {
                    DynamicObject e = dim.getDynamicObjectCollection("entryentityenums").addNew();
                    e.set("value", v);
                    e.set("title", "Title" + v);
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{dim});
            dims.put(d[0], dim);
            DynamicObject row = model.getDynamicObjectCollection("dimension_entry").addNew();
            row.set("dimension", dim);
            row.set("necessity", "org".equals(d[0]) ? "1" : null);
        }
        for (String[] m : new String[][]{{"amount", "2"}, {"qty", "0"}}) {
            DynamicObject measure = Fixtures.save("pa_measure", "number", m[0], "name", m[0].toUpperCase(),
                "precision", Integer.valueOf(m[1]), "measuretype", "1");
            measures.put(m[0], measure);
            model.getDynamicObjectCollection("measure_entry").addNew().set("measure", measure);
        }
        SaveServiceHelper.save(new DynamicObject[]{model});
        if (withTables) {
            String fields = "{\"name\": \"org\", \"type\": \"basedata\", \"entity\": \"bos_org\"},"
                + "{\"name\": \"period\", \"type\": \"basedata\", \"entity\": \"bd_period\"},"
                + "{\"name\": \"account\", \"type\": \"basedata\", \"entity\": \"bd_accountview\"},"
                + "{\"name\": \"channel\", \"type\": \"text\"}, {\"name\": \"remark\", \"type\": \"text\"},"
                + "{\"name\": \"bizdate\", \"type\": \"date\"},"
                + "{\"name\": \"amount\", \"type\": \"decimal\"}, {\"name\": \"qty\", \"type\": \"decimal\"}";
            AnalysisModelTable table = new AnalysisModelTable(model);
            detailEntity = table.buildDetailEntityNum();
            for (String entity : new String[]{detailEntity, table.buildSummaryEntityNum()}) {
                EntityMetadataCache.register(String.format(
                    "{\"entity\": \"%s\", \"table\": \"t_%s\", \"fields\": [%s]}", entity, entity, fields));
            }
        }
    }

    public long id() {
        return (Long) model.getPkValue();
    }

    /** Adds the adjustment type: bizdate and qty first, remark hidden, the given check condition. */
    public SmallModel withAdjustType(String conditionJson) {
        adjustType = BusinessDataServiceHelper.newDynamicObject("pa_dataadjusttype");
        adjustType.set("id", DB.genLongId("pa_dataadjusttype"));
        adjustType.set("number", model.getString("number"));
        adjustType.set("analysissystem", system);
        DynamicObject row = adjustType.getDynamicObjectCollection("entryentity").addNew();
        row.set("analmodel", model);
        row.getDynamicObjectCollection("dimension").addNew().set("fbasedataid", dims.get("bizdate"));
        row.getDynamicObjectCollection("hide_dim").addNew().set("fbasedataid", dims.get("remark"));
        row.getDynamicObjectCollection("measure").addNew().set("fbasedataid", measures.get("qty"));
        row.set("checkcondition_tag", conditionJson);
        row.set("checkconditiondesc", "check");
        SaveServiceHelper.save(new DynamicObject[]{adjustType});
        return this;
    }

    public long adjustTypeId() {
        return (Long) adjustType.getPkValue();
    }
}
