package kd.fi.pa;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import example.PeriodCloseExample;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Seeds the stand-in platform the way the host would: every call makes new rows with fresh ids.
 */
public final class Fixtures {

    private Fixtures() {
    }

    /** Saves a new object of the entity with the given field values (name, value, name, value...). */
    public static DynamicObject save(String entity, Object... values) {
        return PeriodCloseExample.save(entity, values);
    }

    /** A current user, as the host's login would set it. */
    public static long login() {
        long userId = (Long) save("bos_user", "number", "u1", "name", "User").getPkValue();
        RequestContext.get().setCurrUserId(userId);
        return userId;
    }

    public static DynamicObject org(String name) {
        return save("bos_org", "number", name, "name", name);
    }

    /** Monthly periods of one new period type, January on, in id order. */
    public static List<DynamicObject> periods(int year, int months) {
        DynamicObject type = save("bd_periodtype", "number", "M" + year, "name", "Month");
        List<DynamicObject> periods = new ArrayList<>();
        for (int m = 1; m <= months; m++) {
            periods.add(save("bd_period", "number", year + "-" + m, "name", year + "-" + m, "periodtype", type,
                    "periodyear", year, "periodquarter", (m + 2) / 3, "periodnumber", m,
                    "begindate", date(year, m, 1), "enddate", date(year, m + 1, 0), "isadjustperiod", false));
        }
        return periods;
    }

    public static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /**
     * A small analysis model: base-data dimensions org (bos_org), period (bd_period), account
     * (bd_accountview) and product (bd_material), ordinary measures amount (2 places) and qty.
     */
    public static DynamicObject analysisModel(String number, boolean useCk) {
        return analysisModel(number, useCk, new String[]{"org", "1", "bos_org"}, new String[]{"period", "1", "bd_period"},
            new String[]{"account", "1", "bd_accountview"}, new String[]{"product", "1", "bd_material"});
    }

    /**
     * A model of a new analysis system with the dimensions {number, dimension type, source entity (the
     * assistant-data group of type 2)} in this order (an enum dimension has members A, B and C; org is required) and ordinary measures
     * amount (2 places) and qty.
     */
    public static DynamicObject analysisModel(String number, boolean useCk, String[]... dims) {
        DynamicObject model = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("pa_analysismodel");
        model.set("number", number);
        model.set("name", number);
        model.set("useck", useCk);
        model.set("analysis_system", save("pa_analysissystem", "number", number, "name", number));
        for (String[] d : dims) {
            DynamicObject dim = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("pa_dimension");
            dim.set("number", d[0]);
            dim.set("name", d[0]);
            dim.set("dimensiontype", d[1]);
            dim.set("datetype", "1");
            if (d.length > 2) {
                boolean assistant = "2".equals(d[1]);
                dim.set(assistant ? "assistantsource" : "dimensionsource",
                    save(assistant ? "bos_assistantdatagroup" : "bos_entityobject", "number", d[2], "name", d[2]));
            }
            for (String member : "3".equals(d[1]) ? new String[]{"A", "B", "C"} : new String[0]) {
                DynamicObject row = dim.getDynamicObjectCollection("entryentityenums").addNew();
                row.set("value", member);
                row.set("title", "Title" + member);
            }
            kd.bos.servicehelper.operation.SaveServiceHelper.save(dim);
            DynamicObject row = model.getDynamicObjectCollection("dimension_entry").addNew();
            row.set("dimension", dim);
            row.set("necessity", "org".equals(d[0]) ? "1" : null);
        }
        for (String[] m : new String[][]{{"amount", "2"}, {"qty", "0"}}) {
            model.getDynamicObjectCollection("measure_entry").addNew().set("measure",
                save("pa_measure", "number", m[0], "name", m[0], "precision", m[1], "measuretype", "1"));
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(model);
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(model.getPkValue(), "pa_analysismodel");
    }

    /** The model with the calculated measure profit (2 places) added, read back from the store. */
    public static DynamicObject withProfit(DynamicObject model) {
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure",
            save("pa_measure", "number", "profit", "name", "profit", "precision", 2, "measuretype", "2"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(model);
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(model.getPkValue(), "pa_analysismodel");
    }

    /** The model of the adjustment tests: text, enum, base-data, date, period and org dimensions. */
    public static DynamicObject adjustModel(String number) {
        return analysisModel(number, false, new String[]{"remark", "4"}, new String[]{"channel", "3"},
            new String[]{"account", "1", "bd_accountview"}, new String[]{"bizdate", "5"},
            new String[]{"period", "1", "bd_period"}, new String[]{"org", "1", "bos_org"});
    }

    /** An adjustment type of the model's system: bizdate and qty first, remark hidden, the given check condition. */
    public static long adjustType(DynamicObject model, String conditionJson) {
        DynamicObject type = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("pa_dataadjusttype");
        type.set("number", model.getString("number"));
        type.set("analysissystem", model.get("analysis_system"));
        DynamicObject row = type.getDynamicObjectCollection("entryentity").addNew();
        row.set("analmodel", model);
        row.getDynamicObjectCollection("dimension").addNew().set("fbasedataid", dimension(model, "bizdate"));
        row.getDynamicObjectCollection("hide_dim").addNew().set("fbasedataid", dimension(model, "remark"));
        row.getDynamicObjectCollection("measure").addNew().set("fbasedataid", measure(model, "qty"));
        row.set("checkcondition_tag", conditionJson);
        row.set("checkconditiondesc", "check");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(type);
        return (Long) type.getPkValue();
    }

    public static DynamicObject dimension(DynamicObject model, String number) {
        return model.getDynamicObjectCollection("dimension_entry").stream().map(r -> r.getDynamicObject("dimension"))
            .filter(d -> number.equals(d.getString("number"))).findFirst().get();
    }

    public static DynamicObject measure(DynamicObject model, String number) {
        return model.getDynamicObjectCollection("measure_entry").stream().map(r -> r.getDynamicObject("measure"))
            .filter(d -> number.equals(d.getString("number"))).findFirst().get();
    }

    /** Creates a model's data tables: detail and summary entities with its dimensions, measures and statuses. */
    public static void analysisModelTables(DynamicObject model) {
        StringBuilder fields = new StringBuilder("{\"name\": \"datastatus\", \"type\": \"long\"},"
            + "{\"name\": \"collectstatus\", \"type\": \"long\"}");
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            String type = row.getString("dimension.dimensiontype");
            fields.append("1".equals(type)
                ? String.format(",{\"name\": \"%s\", \"type\": \"basedata\", \"entity\": \"%s\"}",
                    row.getString("dimension.number"), row.getString("dimension.dimensionsource.number"))
                : String.format(",{\"name\": \"%s\", \"type\": \"%s\"}", row.getString("dimension.number"),
                    "5".equals(type) ? "date" : "text"));
        }
        for (DynamicObject row : model.getDynamicObjectCollection("measure_entry")) {
            fields.append(String.format(",{\"name\": \"%s\", \"type\": \"decimal\"}", row.getString("measure.number")));
        }
        kd.fi.pa.model.anamodel.AnalysisModelTable table = new kd.fi.pa.model.anamodel.AnalysisModelTable(model);
        for (String entity : new String[]{table.buildDetailEntityNum(), table.buildSummaryEntityNum()}) {
            kd.bos.entity.EntityMetadataCache.register(String.format(
                "{\"entity\": \"%s\", \"table\": \"t_%s\", \"fields\": [%s]}", entity, entity, fields));
        }
    }

    /** Adds a condition row (operator code, value tag) on the model dimension of this number to a compute rule. */
    public static void computeRuleCondition(DynamicObject rule, String dimNumber, String operator, String tag) {
        DynamicObject row = rule.getDynamicObjectCollection("conditiondimentry").addNew();
        row.set("condimension", dimension(rule.getDynamicObject("analysismodel"), dimNumber));
        row.set("concondition", operator);
        row.set("condimensiontext_tag", tag);
    }
}
