/*
 * Builds designer field metadata objects and their layout (Ap) wrappers at runtime. A caller gets
 * an instance from builder(), sets the shared context (form metadata, parent id, starting index,
 * lock and visible strings, must-input flag) through chained setters, and then calls the typed
 * create methods. Every create method funnels into createBasePropFields, and each resulting field
 * is wrapped by convertToFieldAp or convertToEntryFieldAp. The index counter is shared mutable
 * state: field creation and the one-argument convert methods both advance it, so the order of
 * calls decides the positions.
 */
package kd.fi.pa.dynamicEntry.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.util.StringUtils;

public class DynamicEntryBuilderUtil<T extends Field<?>> {
    private FormMetadata formMeta;
    private String parentId;
    private String entryEntityId;
    /**
     * -1 means no index is given to created fields. Any other value is handed out and then
     * incremented by createBasePropFields and by the one-argument convert methods.
     */
    private int index = -1;
    private String lockConfig;
    private String visibleConfig;
    private boolean mustInput = false;

    private DynamicEntryBuilderUtil() {
    }

    /**
     * Returns a new instance whose defaults are index -1, mustInput false, and null metadata,
     * parent and lock/visible strings.
     */
    public static DynamicEntryBuilderUtil builder() {
        return new DynamicEntryBuilderUtil();
    }

    /**
     * Returns this same instance without validating or copying it, so later setter calls still
     * change what the result produces.
     */
    public DynamicEntryBuilderUtil build() {
        return this;
    }

    public DynamicEntryBuilderUtil setFormMeta(FormMetadata formMeta) {
        this.formMeta = formMeta;
        return this;
    }

    public DynamicEntryBuilderUtil setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public DynamicEntryBuilderUtil setLockConfig(String lockConfig) {
        this.lockConfig = lockConfig;
        return this;
    }

    public DynamicEntryBuilderUtil setVisibleConfig(String visibleConfig) {
        this.visibleConfig = visibleConfig;
        return this;
    }

    public DynamicEntryBuilderUtil setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        return this;
    }

    public DynamicEntryBuilderUtil setIndex(int index) {
        this.index = index;
        return this;
    }

    public DynamicEntryBuilderUtil setEntryEntityId(String entryEntityId) {
        this.entryEntityId = entryEntityId;
        return this;
    }

    public String getEntryEntityId() {
        return this.entryEntityId;
    }

    /**
     * A null or empty defaultValue leaves the field without a default. Any other text is stored
     * unchanged.
     */
    public DateField createDateField(String fieldNumber, String fieldName,String defaultValue) {
        DateField field = (DateField) createField(DateField.class, fieldNumber, fieldName,null);
        if(StringUtils.isNotEmpty(defaultValue)){
            field.setDefValue(defaultValue);
        }
        return field;
    }

    public DateTimeField createDateTimeField(String fieldNumber, String fieldName,String dateType) {
        DateTimeField field ;
        // Only the exact string "1" selects the DateField class. Null, empty or any other value
        // produces a DateTimeField.
        if(StringUtils.isNotEmpty(dateType) && "1".equals(dateType)){
            field = (DateTimeField) createField(DateField.class, fieldNumber, fieldName,null);
        }else{
            field = (DateTimeField) createField(DateTimeField.class, fieldNumber, fieldName,null);
        }
        return field;
    }

    public DecimalField createDecimalField(String fieldNumber, String fieldName,String defaultValue,int scale) {
        DecimalField field = (DecimalField) createField(DecimalField.class, fieldNumber, fieldName,null);
        // Precision 15 replaces the 38 that createBasePropFields sets for decimal types. The scale
        // comes from the caller, so a call with scale 2 and default "12.5" stores BigDecimal 12.5
        // on a 15,2 field. Text that is not numeric makes the BigDecimal constructor throw
        // NumberFormatException.
        field.setZeroShow(true);
        field.setPrecision(15);
        field.setScale(scale);
        if(StringUtils.isNotEmpty(defaultValue)){
            field.setDefValue(new BigDecimal(defaultValue));
        }
        return field;
    }

    public TextField createTextField(String fieldNumber, String fieldName,String defaultValue,int maxLength) {
        TextField textField = (TextField) createField(TextField.class, fieldNumber, fieldName,null);
        textField.setMaxLength(maxLength);
        // The minimum length is forced to 0, so only maxLength constrains the text.
        textField.setMinLength(0);
        if(StringUtils.isNotEmpty(defaultValue)){
            textField.setDefValue(defaultValue);
        }
        return textField;
    }

    public BigIntField createBigIntField(String fieldNumber, String fieldName,String defaultValue) {
        BigIntField field = (BigIntField) createField(BigIntField.class, fieldNumber, fieldName,null);
        // Scale 0 keeps the value integral. The default is parsed as BigDecimal, so text such as
        // "abc" throws.
        field.setScale(0);
        if(StringUtils.isNotEmpty(defaultValue)){
            field.setDefValue(new BigDecimal(defaultValue));
        }
        return field;
    }

    public IntegerField createIntegerField(String fieldNumber, String fieldName,String defaultValue) {
        IntegerField field = (IntegerField) createField(IntegerField.class, fieldNumber, fieldName,null);
        if(StringUtils.isNotEmpty(defaultValue)){
            field.setDefValue(new BigDecimal(defaultValue));
        }
        return field;
    }

    public ComboField createComboField(String fieldNumber, String fieldName, String defaultValue,Map<String, String> itemMap) {
        ComboField field = (ComboField) createField(ComboField.class, fieldNumber, fieldName,null);
        // itemMap must not be null, because size() is called on it before the loop.
        List<ComboItem> comboItems = new ArrayList<>(itemMap.size());
        int i = 0;

        // Sequence numbers start at 0 and follow the map's iteration order. A LinkedHashMap
        // {"Yes"->"1","No"->"0"} gives items (0, "Yes", "1") and (1, "No", "0"), while a HashMap
        // gives an unspecified order.
        for (Map.Entry<String, String> item : itemMap.entrySet()) {
            comboItems.add(new ComboItem(i++, new LocaleString(item.getKey()), item.getValue()));
        }

        field.setItems(comboItems);
        if(StringUtils.isNotEmpty(defaultValue)){
            field.setDefValue(defaultValue);
        }
        return field;
    }


    /**
     * Shorthand for the six-argument form with no assistant type and no reference properties.
     */
    public Field createField(Class<? extends Field> fieldTypeClass, String fieldNumber, String fieldName, String basePropEntityName) {
        return createBasePropFields(fieldTypeClass, fieldNumber, fieldName, basePropEntityName, null, null);
    }

    public Field createField(Class<? extends Field> fieldTypeClass, String fieldNumber, String fieldName, String basePropEntityName,String assistTypeId,List<RefProp> refProps) {
        return createBasePropFields(fieldTypeClass, fieldNumber, fieldName, basePropEntityName, assistTypeId, refProps);
    }

    private Field createBasePropFields(Class<? extends Field> fieldTypeClass, String fieldNumber, String fieldName, String basePropEntityName,String assistTypeId,List<RefProp> refProps) {
        Field field;
        try {
            // Instantiation uses the public no-argument constructor. Any failure makes this method
            // return null, and the typed create methods then cast and use that null.
            field = fieldTypeClass.newInstance();
        }
        catch (Exception ex) {
            return null;
        }
        // isAssignableFrom is true when fieldTypeClass is DecimalField or a supertype of it. Such
        // fields allow null and get precision 38, and every other type is non-nullable.
        field.setEnableNull(fieldTypeClass.isAssignableFrom(DecimalField.class));
        if (fieldTypeClass.isAssignableFrom(DecimalField.class)) {
            ((DecimalField) field).setPrecision(38);
        }
        // A fresh short UUID per field. The convert methods reuse it as both the Ap id and the
        // field id, which links the layout entry to its field.
        field.setId(Uuid8.generateShortUuid());
        field.setKey(fieldNumber);
        field.setFieldName("");
        field.setName(new LocaleString(fieldName));
        // The field takes the current index and then increments it. With setIndex(5), two created
        // fields get 5 and 6, and a following convertToFieldAp(field) gets 7.
        if (index != -1) {
            field.setIndex(index++);
        }
        if (StringUtils.isNotEmpty(parentId)) {
            field.setParentId(parentId);
        }
        if (formMeta != null) {
            field.setEntityMetadata(formMeta.getEntityMetadata());
        }
        field.setMustInput(mustInput);
        // Reference configuration applies only when an entity name is given. The class checks use
        // exact equality, so subclasses of BasedataField or AssistantField skip this branch.
        if (StringUtils.isNotEmpty(basePropEntityName)) {
            if (BasedataField.class.equals(fieldTypeClass)) {
                BasedataField basedataField = (BasedataField) field;
                basedataField.setDisplayProp("name");
                basedataField.setBizBasedata(isBizBaseData(basePropEntityName));
                basedataField.setBaseEntityNumber(basePropEntityName);
                // Resolves the entity's metadata id from its number through MetadataDao, so
                // basePropEntityName must be a known entity number.
                basedataField.setBaseEntityId(MetadataDao.getIdByNumber(basePropEntityName, MetaCategory.Entity));
                basedataField.setViewDetail(Boolean.FALSE);
                if(refProps!=null){
                    basedataField.getRefProps().addAll(refProps);
                }
            } else if(AssistantField.class.equals(fieldTypeClass)){
                // Assistant fields need both a non-empty basePropEntityName and a non-empty
                // assistTypeId. Otherwise they keep their constructor defaults.
                if (StringUtils.isNotEmpty(assistTypeId)) {
                    AssistantField assistantField = (AssistantField) field;
                    assistantField.setDisplayProp("name");
                    assistantField.setAsstTypeId(assistTypeId);
                }
            }
        }
        return field;
    }

    private static boolean isBizBaseData(String entityNumber) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        // True only for a BasedataEntityType whose master-id type is 2. Every other type returned
        // for the number gives false.
        return (mainType instanceof BasedataEntityType) && ((BasedataEntityType) mainType).getMasteridType() == 2L;
    }

    public FieldAp convertToFieldAp(Field field) {
        // Uses the shared counter and then advances it. When index is still -1, this Ap gets -1
        // and the counter becomes 0.
        return convertToFieldAp(field, index++);
    }

    /**
     * The parameter shadows the field, so an explicit index leaves the shared counter untouched.
     * Lock, visible and parent id come from the builder, so every Ap built by one instance shares
     * them.
     */
    public FieldAp convertToFieldAp(Field field, int index) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(field.getId());
        fieldAp.setFieldId(field.getId());
        fieldAp.setName(field.getName());
        fieldAp.setIndex(index);
        fieldAp.setField(field);
        fieldAp.setKey(field.getKey());
        fieldAp.setLock(lockConfig);
        fieldAp.setVisible(visibleConfig);
        fieldAp.setParentId(parentId);
        return fieldAp;
    }

    public EntryFieldAp convertToEntryFieldAp(Field field) {
        // Same counter behaviour as convertToFieldAp(Field): the current value is used and then
        // incremented.
        return convertToEntryFieldAp(field, index++);
    }

    public EntryFieldAp convertToEntryFieldAp(Field field, int index) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(field.getId());
        fieldAp.setFieldId(field.getId());
        fieldAp.setKey(field.getKey());
        fieldAp.setName(field.getName());
        fieldAp.setField(field);
        fieldAp.setLock(lockConfig);
        fieldAp.setVisible(visibleConfig);
        // The entry variant turns quick add-new off, builds its columns only after the field and
        // display properties are set, and turns on update-event firing.
        fieldAp.setQuickAddNew(false);
        fieldAp.setIndex(index);
        fieldAp.setParentId(parentId);
        fieldAp.createColumns();
        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }
}
