/*
 * Tests ShareFactorConvertor, which opens a pa_sharefactor_period bill from a share factor shown
 * in a bill view or selected in a list, fills it from that factor and locks the copied fields.
 * Each test builds factors with newObject and save, calls generateShareFactorBill on a source
 * view, and then calls convertValue and lockConvertField on the child view in that order. A
 * refusal is checked as exactly one tip and no child view. convertDynamicObject is tested on its
 * own as a direct conversion of a factor and a period into a new bill.
 */
package kd.fi.pa.shareFactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.BillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ShareFactorConvertorTest {

    /**
     * These are the fields the period bill is expected to lock after conversion, while billno is
     * expected to stay enabled.
     */
    private static final List<String> COPIED = Arrays.asList("analysis_system", "analysis_model", "dimension",
            "unitfield", "factortype", "sharefactor");

    /**
     * Reloads by key after saving, so callers work with the object as stored rather than the one
     * they built.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = newObject(entity, values);
        SaveServiceHelper.save(obj);
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), entity);
    }

    /**
     * values alternate field name and value: ("number", "X", "name", "Y") sets two fields.
     */
    private static DynamicObject newObject(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** A share factor of the type on a new system and model with dimensions org and product. */
    private static DynamicObject factor(String type) {
        // nanoTime keeps factor numbers apart. Each call also saves a new system S1 and model M1.
        // Type "2" is the one the convertor accepts, and "1" is refused.
        DynamicObject factor = newObject("pa_sharefactor", "number", "SF" + System.nanoTime(), "name", "factor",
                "factortype", type, "unitfield", "kg",
                "analysis_system", save("pa_analysissystem", "number", "S1", "name", "system"),
                "analysis_model", save("pa_analysismodel", "number", "M1"));
        // Adds two dimension rows, org then product, each a newly saved pa_dimension.
        for (String dim : new String[]{"org", "product"}) {
            factor.getDynamicObjectCollection("dimension").addNew()
                    .set("fbasedataid", save("pa_dimension", "number", dim, "name", dim, "dimensiontype", "1"));
        }
        return factor;
    }

    private static DynamicObject savedFactor(String type) {
        DynamicObject factor = factor(type);
        SaveServiceHelper.save(factor);
        return BusinessDataServiceHelper.loadSingle(factor.getPkValue(), "pa_sharefactor");
    }

    /**
     * Collects the ids in row order, so comparing two lists also checks the order of the
     * dimensions.
     */
    private static List<Object> dimensionIds(DynamicObject obj) {
        return obj.getDynamicObjectCollection("dimension").stream().map(r -> r.get("fbasedataid_id"))
                .collect(Collectors.toList());
    }

    /** The one view opened from the source view, filled and locked as the period form does on load. */
    private static FormView openedBill(FormView source) {
        // The test expects no tip and exactly one child: a BillView of pa_sharefactor_period whose
        // parent is the source, opened as new on a main new tab page.
        ShareFactorConvertor.generateShareFactorBill(source);
        assertEquals(List.of(), source.getTips());
        assertEquals(1, source.getChildViews().size());
        FormView bill = (FormView) source.getChildViews().get(0);
        assertTrue(bill instanceof BillView);
        assertSame(source, bill.getParentView());
        assertEquals("pa_sharefactor_period", bill.getEntityId());
        BillShowParameter parameter = (BillShowParameter) bill.getFormShowParameter();
        assertEquals(OperationStatus.ADDNEW, parameter.getStatus());
        assertEquals(ShowType.MainNewTabPage, parameter.getOpenStyle().getShowType());
        ShareFactorConvertor.convertValue(bill);
        ShareFactorConvertor.lockConvertField(bill);
        return bill;
    }

    /**
     * assertNotNull stops the equality check from passing when both sides are null.
     */
    private static void assertFilledFrom(DynamicObject factor, FormView bill) {
        DynamicObject period = bill.getModel().getDataEntity(true);
        assertEquals(factor.getPkValue(), period.get("sharefactor_id"));
        for (String key : new String[]{"analysis_system_id", "analysis_model_id", "unitfield", "factortype"}) {
            assertNotNull(factor.get(key), key);
            assertEquals(factor.get(key), period.get(key), key);
        }
        assertEquals(2, dimensionIds(period).size());
        assertEquals(dimensionIds(factor), dimensionIds(period));
        // Every copied field is locked, but billno stays editable.
        COPIED.forEach(key -> assertFalse(bill.isEnable(key), key));
        assertTrue(bill.isEnable("billno"));
    }

    @Test
    void opensFilledLockedPeriodBillFromBillView() {
        DynamicObject factor = savedFactor("2");
        FormView bill = openedBill(new BillView(factor));
        // From a bill view, the factor's key is passed to the period bill as a custom parameter
        // under CustomParamKey.
        assertEquals(factor.getPkValue(),
                bill.getFormShowParameter().getCustomParam(ShareFactorConvertor.CustomParamKey));
        assertFilledFrom(factor, bill);

        // Two bills saved from one factor keep dimension rows of their own; the factor keeps its rows.
        DynamicObject first = bill.getModel().getDataEntity(true);
        DynamicObject second = openedBill(new BillView(factor)).getModel().getDataEntity(true);
        SaveServiceHelper.save(first);
        SaveServiceHelper.save(second);
        // For both bills and the factor, the stored dimension ids must equal the factor's. The
        // assertSame check shows each dimension row has the item type of its own collection.
        for (DynamicObject saved : new DynamicObject[]{first, second, factor}) {
            String entity = saved.getDataEntityType().getName();
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(saved.getPkValue(), entity);
            assertEquals(dimensionIds(factor), dimensionIds(stored), entity);
            assertSame(saved.getDynamicObjectCollection("dimension").getDynamicObjectType(),
                    saved.getDynamicObjectCollection("dimension").get(0).getDataEntityType());
        }
    }

    @Test
    void opensFilledLockedPeriodBillFromListSelection() {
        DynamicObject factor = savedFactor("2");
        // A row without a primary key (a group row) does not count as a selection.
        FormView bill = openedBill(new ListView("pa_sharefactor",
                Arrays.asList(new ListSelectedRow(null), new ListSelectedRow(factor.getPkValue()))));
        assertFilledFrom(factor, bill);
    }

    /**
     * Expects exactly one tip equal to the message, and no child view.
     */
    private static void assertRefused(FormView view, String tip) {
        ShareFactorConvertor.generateShareFactorBill(view);
        assertEquals(List.of(tip), view.getTips());
        assertEquals(List.of(), view.getChildViews());
    }

    /**
     * Each key becomes one selected row. With no keys the selection is empty, and a null key gives
     * a row without a primary key.
     */
    private static ListView list(Object... pks) {
        return new ListView("pa_sharefactor",
                Arrays.stream(pks).map(ListSelectedRow::new).collect(Collectors.toList()));
    }

    @Test
    void refusesWithTipAndOpensNothing() {
        // A type "1" factor is refused both from a bill view and from a list, with a different
        // message for each.
        DynamicObject fixed = savedFactor("1");
        assertRefused(new BillView(fixed), "只有期间类型的分摊因子才允许按期间设置因子值。");
        assertRefused(list(fixed.getPkValue()), "请选择期间类型的分摊因子。");

        // The factor has an id set but is never saved, and the expected refusal asks for it to be
        // saved first.
        DynamicObject unsaved = factor("2");
        unsaved.set("id", 987_000_000_001L);
        assertRefused(new BillView(unsaved), "请先保存分摊因子。");

        // A factor with a value row in share_factor_entry is refused as historic, from a bill view
        // and from a list alike.
        DynamicObject withValues = factor("2");
        DynamicObject row = withValues.getDynamicObjectCollection("share_factor_entry").addNew();
        row.set("value", BigDecimal.TEN);
        row.set("value_pks_tag", "1,2");
        SaveServiceHelper.save(withValues);
        String historic = "历史创建的期间类型分摊因子不支持该操作，请重新选择。";
        assertRefused(new BillView(BusinessDataServiceHelper.loadSingle(withValues.getPkValue(), "pa_sharefactor")),
                historic);
        assertRefused(list(withValues.getPkValue()), historic);

        // An empty selection, a selection of only a keyless row, and two selected rows all get the
        // same message, even though the first key belongs to a valid period factor.
        DynamicObject period = savedFactor("2");
        assertRefused(list(), "请选择一条数据进行操作。");
        assertRefused(list((Object) null), "请选择一条数据进行操作。");
        assertRefused(list(period.getPkValue(), fixed.getPkValue()), "请选择一条数据进行操作。");
    }

    /**
     * Opens the period form straight from the parent, with ActionKey set only when customParam is
     * non-null. It then fills and locks the form in the same order as openedBill.
     */
    private static FormView childOf(FormView parent, Object customParam) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pa_sharefactor_period");
        if (customParam != null) {
            parameter.setCustomParam(ShareFactorConvertor.ActionKey, customParam);
        }
        parent.showForm(parameter);
        FormView child = (FormView) parent.getChildViews().get(0);
        ShareFactorConvertor.convertValue(child);
        ShareFactorConvertor.lockConvertField(child);
        return child;
    }

    @Test
    void idZeroTakesTheFactorOfTheParentBill() {
        // With ActionKey 0 under a share factor bill, the period bill is filled from the parent's
        // factor even though that factor was never saved.
        DynamicObject unsaved = factor("2");
        unsaved.set("id", 987_000_000_002L);
        assertFilledFrom(unsaved, childOf(new BillView(unsaved), 0L));

        // Id 0 under a parent that is not a share factor bill: nothing is filled, yet the fields lock.
        FormView other = new FormView("pa_other", null, null, null);
        DynamicObject empty = childOf(other, 0L).getModel().getDataEntity(true);
        assertNull(empty.get("sharefactor_id"));
        assertEquals(0, empty.getDynamicObjectCollection("dimension").size());
        assertFalse(((FormView) other.getChildViews().get(0)).isEnable("factortype"));

        // Opened without the parameter: neither filled nor locked.
        FormView plain = childOf(new BillView(unsaved), null);
        assertNull(plain.getModel().getDataEntity(true).get("sharefactor_id"));
        assertTrue(plain.isEnable("factortype"));
    }

    @Test
    void convertsFactorAndPeriodToNewAuditedPeriodBill() {
        // Two conversions of the same factor and period must differ in key and billno. Each billno
        // must be PF followed by 20 digits, optionally with a -n suffix.
        DynamicObject factor = savedFactor("2");
        DynamicObject period = save("bd_period", "number", "2031-1", "name", "2031-1", "periodyear", 2031);
        DynamicObject bill = ShareFactorConvertor.convertDynamicObject(factor, period);
        DynamicObject next = ShareFactorConvertor.convertDynamicObject(factor, period);

        assertTrue(bill.getString("billno").matches("PF\\d{20}(-\\d+)?"), bill.getString("billno"));
        assertNotEquals(bill.getString("billno"), next.getString("billno"));
        assertNotEquals(bill.getPkValue(), next.getPkValue());

        // The saved bill reads back with billstatus "C", the factor and period keys, and the
        // factor's copied fields.
        SaveServiceHelper.save(bill);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pa_sharefactor_period");
        assertEquals("C", stored.getString("billstatus"));
        assertEquals(bill.getString("billno"), stored.getString("billno"));
        assertEquals(factor.getPkValue(), stored.get("sharefactor_id"));
        assertEquals(period.getPkValue(), stored.get("period_id"));
        assertEquals("2031-1", stored.getString("period.name"));
        for (String key : new String[]{"analysis_system_id", "analysis_model_id", "unitfield", "factortype"}) {
            assertEquals(factor.get(key), stored.get(key), key);
        }
        assertEquals(dimensionIds(factor), dimensionIds(stored));
        // The dimension rows keep the factor's order, so the first row is the org dimension.
        assertEquals("org", stored.getDynamicObjectCollection("dimension").get(0).getDynamicObject("fbasedataid")
                .getString("number"));
    }

    @Test
    void viewsOfOtherKindsAreIgnored() {
        // A plain FormView of pa_sharefactor is neither a bill view nor a list, so
        // generateShareFactorBill leaves no tip and opens nothing.
        FormView view = new FormView("pa_sharefactor", null, null, null);
        ShareFactorConvertor.generateShareFactorBill(view);
        assertEquals(List.of(), view.getTips());
        assertEquals(List.<IFormView>of(), view.getChildViews());
    }
}
