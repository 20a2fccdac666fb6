/*
 * Exercises the executor that turns an analysis model, with an optional adjust type, into a
 * dynamic entry. createDynamicEntryAp builds one field control per dimension or measure.
 * registerDynamicCol adds the matching properties to an entity type. handleRuntimeItemsConfig
 * tunes runtime edits. Every test that calls registerDynamicCol first calls createDynamicEntryAp
 * on the same executor. The tests also check column order with and without an adjust type, combo
 * members filtered by dimension-member permissions, assistant dimensions, and refusal of a model
 * whose data tables are missing.
 */
package kd.fi.pa.dynamicEntry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.Fixtures;
import kd.fi.pa.dynamicEntry.constant.Visible;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.dynamicEntry.executor.GenerateDynamicEntryExecutor;

class GenerateDynamicEntryExecutorTest {

    /**
     * The id and key given here come back as the built EntryAp's id and key; the third argument is
     * null throughout.
     */
    private static final GenerateDynamicEntryDTO DTO = new GenerateDynamicEntryDTO("entryid", "entryentity", null);

    @Test
    void buildsControlsAndPropertiesInAdjustTypeOrder() {
        DynamicObject model = model(true);
        // With this adjust type, column order follows the type and remark is hidden; without one,
        // both differ, as the next test shows.
        long type = Fixtures.adjustType(model, "");
        GenerateDynamicEntryExecutor executor = new GenerateDynamicEntryExecutor((Long) model.getPkValue(), type);

        EntryAp entryAp = executor.createDynamicEntryAp(DTO, null);
        assertEquals("entryentity", entryAp.getKey());
        assertEquals("entryid", entryAp.getId());
        List<ControlAp<?>> items = entryAp.getItems();
        assertEquals(Arrays.asList("org", "period", "bizdate", "qty", "remark", "channel", "account", "amount"),
            items.stream().map(ControlAp::getKey).collect(Collectors.toList()));
        List<Class<?>> kinds = Arrays.asList(BasedataField.class, BasedataField.class, DateField.class,
            DecimalField.class, TextField.class, ComboField.class, BasedataField.class, DecimalField.class);
        // For each control, check its field class, that its index equals its position, that only
        // remark is marked invisible and that only org is mandatory.
        for (int i = 0; i < items.size(); i++) {
            EntryFieldAp ap = (EntryFieldAp) items.get(i);
            assertEquals(kinds.get(i), ap.getField().getClass(), ap.getKey());
            assertEquals(i, ap.getIndex());
            // the hidden dimension keeps its column but shows in no status
            assertEquals("remark".equals(ap.getKey()) ? Visible.INVISIBLE() : null, ap.getVisible());
            assertEquals("org".equals(ap.getKey()), ap.getField().isMustInput(), ap.getKey());
        }
        // A basedata column expands to itself plus its number and name sub-columns.
        assertEquals(Arrays.asList("org", "org.number", "org.name"), ((EntryFieldAp) items.get(0)).getColumns());

        EntityType entryType = new EntityType("entryentity");
        executor.registerDynamicCol(entryType, DTO);
        List<DynamicProperty> props = entryType.getProperties();
        // Each basedata dimension registers a Long "_id" property followed by its BasedataProp, so
        // the eight controls give eleven properties: org, period and account add one each.
        assertEquals(Arrays.asList("org_id", "org", "period_id", "period", "bizdate", "qty", "remark", "channel",
            "account_id", "account", "amount"), props.stream().map(DynamicProperty::getName).collect(Collectors.toList()));
        List<Class<?>> propKinds = Arrays.asList(LongProp.class, BasedataProp.class, LongProp.class, BasedataProp.class,
            DateTimeProp.class, DecimalProp.class, TextProp.class, ComboProp.class, LongProp.class, BasedataProp.class,
            DecimalProp.class);
        for (int i = 0; i < props.size(); i++) {
            assertEquals(propKinds.get(i), props.get(i).getClass(), props.get(i).getName());
        }
        // Index 1 is the org BasedataProp and index 9 the account one, so only org carries the
        // mandatory flag into the property.
        assertTrue(props.get(1).isMustInput());
        assertFalse(props.get(9).isMustInput());
        assertEquals("bd_accountview", ((BasedataProp) props.get(9)).getComplexType().getName());
        // Index 10 is amount, registered with two decimal places.
        assertEquals(2, ((DecimalProp) props.get(10)).getScale());

        FieldEdit text = new FieldEdit();
        BasedataEdit basedata = new BasedataEdit();
        basedata.setF7MultipleSelect(true);
        // Both field edits get the entry key; only the basedata edit loses multi-select, gains F7
        // click and stops batch-firing property changes, and the plain Control is included to show
        // that non-field controls are accepted.
        executor.handleRuntimeItemsConfig(Arrays.asList(text, basedata, new Control()), DTO);
        assertEquals("entryentity", text.getEntryKey());
        assertEquals("entryentity", basedata.getEntryKey());
        assertFalse(basedata.isF7MultipleSelect());
        assertTrue(basedata.isF7Click());
        assertFalse(basedata.isBatchFirePropChanged());

        // with a form view, the fields join the runtime entity metadata of the view's form
        IDataModel dataModel = new DataModel(BusinessDataServiceHelper.newDynamicObject("pa_dataadjust"));
        IFormView view = new FormView("pa_dataadjust", dataModel, null, null);
        // Built again on a new executor, this time bound to a view of the pa_dataadjust form.
        EntryAp viewAp = new GenerateDynamicEntryExecutor((Long) model.getPkValue(), type).createDynamicEntryAp(DTO, view);
        EntityMetadata entityMeta = ((FormMetadata) MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber("pa_dataadjust", MetaCategory.Form), MetaCategory.Form)).getEntityMetadata();
        // Each field must be listed in the runtime entity metadata and must point back to that
        // very instance, checked by identity.
        for (ControlAp<?> ap : viewAp.getItems()) {
            Field<?> field = ((EntryFieldAp) ap).getField();
            assertTrue(entityMeta.getItems().contains(field));
            assertSame(entityMeta, field.getEntityMetadata());
        }
    }

    @Test
    void withoutAdjustTypeOrgAndPeriodLeadThenModelOrder() {
        // With a null adjust type, org and period still lead, followed by the model's own order.
        EntryAp entryAp = new GenerateDynamicEntryExecutor((Long) model(true).getPkValue(), null)
            .createDynamicEntryAp(DTO, null);
        assertEquals(Arrays.asList("org", "period", "remark", "channel", "account", "bizdate", "amount", "qty"),
            entryAp.getItems().stream().map(ControlAp::getKey).collect(Collectors.toList()));
        // Without an adjust type no column is hidden.
        assertTrue(entryAp.getItems().stream().allMatch(ap -> ap.getVisible() == null));
    }

    @Test
    void enumMembersFollowTheSystemsPermissions() {
        DynamicObject m = model(true);
        // With no permission record, the channel combo holds all three members.
        assertEquals(Set.of("A", "B", "C"), channelValues(m));

        long user = Fixtures.login();
        // The permission record ties the logged-in user, the model's analysis system and the
        // channel dimension, with allmember off so the member rows apply.
        DynamicObject perm = Fixtures.save("pa_dimmemperm", "analysissystem", m.get("analysis_system"), "user", user,
            "dimension", Fixtures.dimension(m, "channel"), "allmember", false);
        // Rows: A under permtype 1, B under permtype 1, and B again under permtype 2.
        for (String[] member : new String[][]{{"A", "1"}, {"B", "1"}, {"B", "2"}}) {
            DynamicObject row = perm.getDynamicObjectCollection("entryentity").addNew();
            row.set("membervalue", member[0]);
            row.set("permtype", member[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{perm});
        // allowed A and B, B denied: only A is left
        assertEquals(Set.of("A"), channelValues(m));

        // Turning allmember back on restores every member even though the member rows stay saved.
        perm.set("allmember", true);
        SaveServiceHelper.save(new DynamicObject[]{perm});
        assertEquals(Set.of("A", "B", "C"), channelValues(m));
    }

    /**
     * Builds a fresh entry with no adjust type on every call, so each call reflects the
     * permissions saved at that moment, then returns the item values of the channel combo.
     */
    private static Set<String> channelValues(DynamicObject m) {
        EntryAp entryAp = new GenerateDynamicEntryExecutor((Long) m.getPkValue(), null).createDynamicEntryAp(DTO, null);
        ComboField channel = (ComboField) entryAp.getItems().stream().filter(ap -> "channel".equals(ap.getKey()))
            .map(ap -> ((EntryFieldAp) ap).getField()).findFirst().get();
        return channel.getItems().stream().map(ComboItem::getValue).collect(Collectors.toSet());
    }

    @Test
    void assistantDimensionRegistersAnAssistantProperty() {
        // Region is the only dimension given type code 2 and the value G1, and it is the one
        // expected to become an assistant property.
        DynamicObject model = Fixtures.analysisModel("asst" + System.nanoTime(), false, new String[]{"remark", "4"},
            new String[]{"account", "1", "bd_accountview"}, new String[]{"period", "1", "bd_period"},
            new String[]{"org", "1", "bos_org"}, new String[]{"region", "2", "G1"});
        Fixtures.analysisModelTables(model);
        GenerateDynamicEntryExecutor executor = new GenerateDynamicEntryExecutor((Long) model.getPkValue(), null);
        executor.createDynamicEntryAp(DTO, null);
        EntityType entryType = new EntityType("entryentity");
        executor.registerDynamicCol(entryType, DTO);
        List<DynamicProperty> props = entryType.getProperties();
        // Org and period lead again; account and region each gain a Long "_id" property, while
        // remark and the measures get one property each.
        assertEquals(Arrays.asList("org_id", "org", "period_id", "period", "remark", "account_id", "account", "region_id",
            "region", "amount", "qty"), props.stream().map(DynamicProperty::getName).collect(Collectors.toList()));
        AssistantProp region = (AssistantProp) props.get(8);
        assertEquals(LongProp.class, props.get(7).getClass());
        assertEquals("bos_assistantdata_detail", region.getComplexType().getName());
    }

    @Test
    void refusesAModelWithoutDataTables() {
        Long id = (Long) model(false).getPkValue();
        // The check happens in the constructor itself, before any build call.
        KDBizException e = assertThrows(KDBizException.class, () -> new GenerateDynamicEntryExecutor(id, null));
        assertEquals("分析模型的数据表尚未创建，请前往分析模型中创建数据表。", e.getMessage());
    }

    /**
     * A nanoTime suffix keeps model numbers unique across tests; passing false leaves the model
     * without data tables.
     */
    private static DynamicObject model(boolean withTables) {
        DynamicObject model = Fixtures.adjustModel("dyn" + System.nanoTime());
        if (withTables) {
            Fixtures.analysisModelTables(model);
        }
        return model;
    }
}
