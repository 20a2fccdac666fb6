/*
 * Builds the columns of an entry grid from an analysis model's dimensions and measures, as
 * platform field metadata, as form controls, or as runtime data properties.
 * buildCollectionEntityItem is the single source of fields: it orders them and caches them per
 * entry key, along with a snapshot of the per-field settings collected in ENTRY_FIELD_CONF while
 * they were built. createDynamicEntryAp and registerDynamicCol read that cache, apply must-input
 * flags, and then clear the working map so the next entry key starts empty. Subclasses extend the
 * public build and config methods to add fixed fields and to adjust per-field settings.
 */
package kd.fi.pa.dynamicEntry.executor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataProvider;
import kd.bos.entity.EntityType;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.RefProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.pa.dto.DataAdjustTypeDTO;
import kd.fi.pa.dto.perm.SchemaDimMemPermission;
import kd.fi.pa.dynamicEntry.constant.FieldConfiguration;
import kd.fi.pa.dynamicEntry.constant.Visible;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.dynamicEntry.utils.DynamicEntryBuilderUtil;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.helper.DataAdjustTypeHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.model.impl.PADimensionModel;
import kd.fi.pa.utils.PermissionUtil;

/**
 * description: 根据【分析模型】动态生成分录的构建器执行器
 */
public class GenerateDynamicEntryExecutor {

    private static final Log logger = LogFactory.getLog(GenerateDynamicEntryExecutor.class);

    /**
     * The analysis model record loaded in the constructor; every dimension, measure and system
     * lookup is derived from it.
     */
    protected DynamicObject analysisModel;

    /**
     * Combined with the model's primary key to fetch the adjust-type settings: prior dimensions,
     * prior measures and hidden dimensions.
     */
    private Long adjustTypeId;

    /**
     * Working map from field id to its settings, filled while fields are built. Only its snapshot
     * in ENTRYFIELDS_CONFIG_CACHE survives resetEntryFieldConfig.
     */
    protected Map<String, FieldConfiguration> ENTRY_FIELD_CONF;

    /**
     * Snapshot of ENTRY_FIELD_CONF per entry key, taken when that key's fields are first built.
     * The must-input, control and property conversions read settings only from here.
     */
    private Map<String,Map<String,FieldConfiguration>> ENTRYFIELDS_CONFIG_CACHE;

    /**
     * Ordered field list per entry key. The cached list itself is returned, so later setMustInput
     * or setEntityMetadata calls change the cached items.
     */
    private Map<String,List<EntityItem<?>>> ENTRYFIELDS_CACHE;



    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public Map<String, FieldConfiguration> getENTRY_FIELD_CONF() {
        return ENTRY_FIELD_CONF;
    }

    /**
     * Replaces the whole working map and returns this so calls can be chained. Fields already
     * cached keep their snapshot.
     */
    public GenerateDynamicEntryExecutor setENTRY_FIELD_CONF(Map<String, FieldConfiguration> ENTRY_FIELD_CONF) {
        this.ENTRY_FIELD_CONF = ENTRY_FIELD_CONF;
        return this;
    }


    /**
     * 根据分析模型的主键和调整类型的主键，构建动态生成分录的执行器实例
     *
     * @param analysisModelPk 分析模型主键
     * @param adjustTypeId 对应的调整类型主键
     */
    public GenerateDynamicEntryExecutor(Long analysisModelPk, Long adjustTypeId) {
        // Fails fast with a business exception when the model's data table does not exist yet,
        // before anything is loaded.
        if (!AnalysisModelTable.isTableCreated(analysisModelPk)) {
            throw new KDBizException(
                ResManager.loadKDString("分析模型的数据表尚未创建，请前往分析模型中创建数据表。",
                    "GenerateDynamicEntryExecutor_0",
                    "fi-pa-business"));
        }
        // Loads the model with the pa_analysismodel entity type so that nested paths such as
        // analysis_system.id can be read later.
        this.analysisModel = BusinessDataServiceHelper.loadSingle(analysisModelPk,
            MetadataServiceHelper.getDataEntityType("pa_analysismodel"));

        this.adjustTypeId = adjustTypeId;

        // The caches start null here and are created together on the first
        // buildCollectionEntityItem call.
        this.ENTRY_FIELD_CONF = new HashMap<>(36);


    }
    /**
     * Sets must-input on each Field item whose cached setting requires it. It never clears a flag,
     * and it needs buildCollectionEntityItem to have run for this key so that the config cache
     * exists.
     */
    private void  EntityItemFieldConfigHandle(GenerateDynamicEntryDTO generateDynamicEntryDTO, List<EntityItem<?>> createEntityItems){
        String entryEntityKey = generateDynamicEntryDTO.getEntryEntityKey();
        Map<String, FieldConfiguration> fieldConfigurations = ENTRYFIELDS_CONFIG_CACHE.get(entryEntityKey);

        // One setting per item is required. If a subclass adds a fixed field without putting its
        // id into ENTRY_FIELD_CONF, the counts differ and building stops here.
        if (createEntityItems.size() != fieldConfigurations.size()) {
            throw new RuntimeException("EntityItems.size()!=ENTRY_Style.size()");
        }

        for (EntityItem<?> entityItem : createEntityItems) {
            FieldConfiguration fieldConfiguration = fieldConfigurations.get(entityItem.getId());
            if (entityItem instanceof Field ) {
                if(fieldConfiguration.isMustIntput()){
                    ((Field<?>) entityItem).setMustInput(true);
                }
            }
        }
    }
    /**
     * Turns each Field into an entry field control in list order, with the parent id, visibility
     * and lock settings from the cached config for the same entry key.
     */
    private List<ControlAp<?>> convertToCollectionControlAp(GenerateDynamicEntryDTO generateDynamicEntryDTO,
        List<EntityItem<?>> createEntityItems) {
        List<ControlAp<?>> controlAps = new ArrayList<>();
        String entryEntityKey = generateDynamicEntryDTO.getEntryEntityKey();
        Map<String, FieldConfiguration> fieldConfigurations = ENTRYFIELDS_CONFIG_CACHE.get(entryEntityKey);

        //流式构建者模式，按顺序构造
        DynamicEntryBuilderUtil<?> build = DynamicEntryBuilderUtil.builder().setIndex(0).build();
        for (EntityItem<?> createEntityItem : createEntityItems) {
            // Null items are skipped rather than converted, so they produce no control.
            if (createEntityItem == null) {
                continue;
            }
            String parentId = createEntityItem.getParentId();
            // Only Field items become controls; other entity items are silently left out of the
            // grid.
            if (createEntityItem instanceof Field) {
                build.setParentId(parentId);
                // Unlike EntityItemFieldConfigHandle, this sets must-input to the cached value in
                // both directions, so a false setting clears the flag.
                FieldConfiguration fieldConfiguration = fieldConfigurations.get(createEntityItem.getId());
                ((Field<?>) createEntityItem).setMustInput(fieldConfiguration.isMustIntput());
                build.setVisibleConfig(fieldConfiguration.getVisibleConfig())
                    .setLockConfig(fieldConfiguration.getLockConfig());
                controlAps.add(build.convertToEntryFieldAp((Field<?>) createEntityItem));
            }
        }
        return controlAps;
    }


    /**
     * Builds the entry's fields once per entry key and caches them with a copy of their settings.
     * Later calls for the same key return the cached list without rebuilding or touching
     * ENTRY_FIELD_CONF. Column order is: fixed fields, organization, period, prior dimensions,
     * prior measures, remaining dimensions, remaining measures.
     */
    public List<EntityItem<?>> buildCollectionEntityItem(GenerateDynamicEntryDTO generateDynamicEntryDTO) {
          // Both caches are created together, so neither is ever null after this point.
          if(ENTRYFIELDS_CACHE==null){
              ENTRYFIELDS_CACHE = new HashMap<>(4);
              ENTRYFIELDS_CONFIG_CACHE=new HashMap<>(4);
          }
        List<EntityItem<?>> entityItems=ENTRYFIELDS_CACHE.get(generateDynamicEntryDTO.getEntryEntityKey());
         if(entityItems==null){
             entityItems = new ArrayList<>(36);
             //保证字段顺序和实体必填存在
             LinkedHashMap<String, EntityItem<?>> linkedMap = new LinkedHashMap<>();
            // In the base class both hooks return the list they were given. fixedFields and
            // dimFields are therefore the same list, and dimFields holds the fixed fields followed
            // by the dimensions.
            List<EntityItem<?>> fixedFields = buildFixedFieldsEntityItem(entityItems, generateDynamicEntryDTO);
             for (EntityItem<?> e : fixedFields) {
                 linkedMap.put(e.getId(), e);
             }
             // 构建维度字段
             List<EntityItem<?>> dimFields = buildDimFieldsEntityItem(entityItems, generateDynamicEntryDTO);
             AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(this.analysisModel);
             //添加组织
             String orgNumber = generateDynamicEntryDTO.convertToFieldKey(analysisModelDimension.getOrgDim().getNumber());
             // The organization field is found by its converted field key, not by id, because it
             // is identified through the model's org dimension number.
             Optional<EntityItem<?>> orgOpt=dimFields.stream().filter(p -> p.getKey().equals(orgNumber)).findFirst();

             // Because a LinkedHashMap keeps the position of the first insertion, putting the same
             // item again later does not move it. This is what lets the org, period and prior
             // entries keep their early slots.
             if(orgOpt.isPresent()){
                 EntityItem<?> entityItem = orgOpt.get();
                linkedMap.put(entityItem.getId(),entityItem);
             }
             //添加期间
             String periodNumber = generateDynamicEntryDTO.convertToFieldKey(analysisModelDimension.getPeriodDim().getNumber());
             Optional<EntityItem<?>> periodOpt=dimFields.stream().filter(p -> p.getKey().equals(periodNumber)).findFirst();
             if(periodOpt.isPresent()){
                 EntityItem<?> entityItem = periodOpt.get();
                 linkedMap.put(entityItem.getId(),entityItem);
             }
             //先添加前置数据
            DataAdjustTypeDTO dataAdjustTypeDTO = DataAdjustTypeHelper.queryModelSetting(this.adjustTypeId, (Long) this.analysisModel.getPkValue());
             List<Long> priorDimensions = dataAdjustTypeDTO.getPriorDimensions();
             List<Long> priorMeasures = dataAdjustTypeDTO.getPriorMeasures();
             List<Long> hideDims = dataAdjustTypeDTO.getHideDim();
             // Prior ids are matched against item ids, which are dimension primary keys as
             // strings. Ids with no matching field are ignored.
             for (Long id : priorDimensions) {
                 Optional<EntityItem<?>> opt=dimFields.stream().filter(p -> p.getId().equals(id.toString())).findFirst();
                 opt.ifPresent(entityItem -> {
                             linkedMap.put(id.toString(),entityItem);
                         });
             }


             // A fresh list is used so that measureFields holds only measures and the measure
             // builder's index starts at 0.
             entityItems = new ArrayList<>(36);
             List<EntityItem<?>> measureFields = buildMesFieldsEntityItem(entityItems, generateDynamicEntryDTO);

             for (Long id : priorMeasures) {
                 Optional<EntityItem<?>> opt=measureFields.stream().filter(p -> p.getId().equals(id.toString())).findFirst();
                 opt.ifPresent(entityItem -> {
                     linkedMap.put(id.toString(),entityItem);
                 });
             }

             //再添加其他维度(隐藏的字段不需要排序）
              Set<String> hideDimSet=new HashSet<>(hideDims.stream().map(l-> l.toString()).collect(Collectors.toList()));
             // Hidden dimensions still get a column; only their visibility setting changes, and
             // they keep whatever order they already had.
             for (EntityItem<?> e : dimFields) {
                 if(hideDimSet.contains(e.getId())){
                     // This changes the shared settings object before cacheEntityItemAndStyle
                     // copies the map, so the invisible flag reaches the snapshot.
                     FieldConfiguration fieldConfiguration = ENTRY_FIELD_CONF.get(e.getId());
                     fieldConfiguration.setVisibleConfig(Visible.INVISIBLE());
                 }
                 linkedMap.put(e.getId(), e);
             }

             //最后添加其余度量
             for (EntityItem<?> e : measureFields) {
                 linkedMap.put(e.getId(), e);
             }
             // Taking the map's values gives the final column order, with each field appearing
             // once.
             entityItems=new ArrayList<>(linkedMap.values());
             handleCollectionEntityItem(entityItems, generateDynamicEntryDTO);
             // handleCollectionEntityItem runs first, so anything the hook adds to
             // ENTRY_FIELD_CONF or to the list is part of the cached state.
             cacheEntityItemAndStyle(entityItems, generateDynamicEntryDTO);
         }

        return entityItems;
    }


    private void cacheEntityItemAndStyle(List<EntityItem<?>> entityItems,
        GenerateDynamicEntryDTO generateDynamicEntryDTO) {
        String entryEntityKey = generateDynamicEntryDTO.getEntryEntityKey();
        // computeIfAbsent keeps an existing entry, so a list already cached for this key is never
        // replaced.
        ENTRYFIELDS_CACHE.computeIfAbsent(entryEntityKey, key->entityItems);
        // The map is copied so that clearing ENTRY_FIELD_CONF later does not empty the snapshot.
        // The FieldConfiguration objects inside are shared, not copied.
        ENTRYFIELDS_CONFIG_CACHE.computeIfAbsent(entryEntityKey, key->new HashMap<>(ENTRY_FIELD_CONF));
    }

    /**
     * 构建固定字段
     *
     * @param entityItems 集合实体字段
     * @param generateDynamicEntryDTO 集合的关键字段
     */
    public List<EntityItem<?>> buildFixedFieldsEntityItem(List<EntityItem<?>> entityItems,
        GenerateDynamicEntryDTO generateDynamicEntryDTO) {

        // 子类实现具体构建的逻辑
        return entityItems;
    }

    /**
     * 构建维度字段
     *
     * @param entityItems 集合实体字段
     * @param generateDynamicEntryDTO 集合的关键字段
     */
    public List<EntityItem<?>> buildDimFieldsEntityItem(List<EntityItem<?>> entityItems,
        GenerateDynamicEntryDTO generateDynamicEntryDTO) {

        // Appends one field per model dimension whose type is handled, using the dimension's
        // primary key as the field id and registering its settings in ENTRY_FIELD_CONF under that
        // id.
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(this.analysisModel);

        // The builder index starts after the items already in the list, so dimension fields
        // continue the numbering of any fixed fields.
        DynamicEntryBuilderUtil<?> build = DynamicEntryBuilderUtil.builder().setIndex(entityItems.size()).build();
        for (Dimension dimension : analysisModelDimension.getDimensionMap().values()) {
            DynamicObject dimensionDy = dimension.getDimensionDy();
            String fieldNumber = generateDynamicEntryDTO.convertToFieldKey(dimensionDy.getString("number"));
            String fieldName = dimensionDy.getString("name");
            PADimensionTypeEnum dimensionType = dimension.getDimensionType();
            String dateType = dimension.getDateType();
            // A new settings object comes from the overridable hook for each dimension, so
            // settings are never shared between fields.
            FieldConfiguration fieldConfiguration = buildDimEntryConfig(generateDynamicEntryDTO);
            // Any non-null necessity value makes the field required, whatever that value is.
            if (dimension.getNecessity() != null) {
                fieldConfiguration.setMustIntput(true);
            }
            // 科目维度强制设置不是必录
            if (dimension.getNumber().equalsIgnoreCase(analysisModelDimension.getAccountDim().getNumber())) {
                // The account dimension, matched by number without regard to case, is never
                // required, even when a necessity value is set.
                fieldConfiguration.setMustIntput(false);
            }
            String baseNumber = "";
            Field<?> field = null;
            // Dimension types not listed fall to the default branch, leave field null, and get
            // neither a column nor a settings entry.
            switch (dimensionType) {
                case DATABASE:
                case PERIOD:
                    // 主数据、期间
                    List<RefProp> refProps = Arrays.stream(dimension.getDisplayFieldNums().toArray(new String[0]))
                        .map(RefProp::new)
                        .collect(Collectors.toList());
                    // Master-data and period dimensions become base-data fields on the dimension's
                    // source entity, with the configured display fields as reference properties.
                    baseNumber = dimensionDy.getString("dimensionsource.number");
                    field = build.createField(BasedataField.class, fieldNumber, fieldName, baseNumber, null, refProps);
                    break;
                case ASSISTANTDATA:
                    List<RefProp> ras = Arrays.stream(dimension.getDisplayFieldNums().toArray(new String[0]))
                        .map(RefProp::new)
                        .collect(Collectors.toList());
                    // Assistant dimensions also pass the assistant source id, which createField
                    // receives in the argument slot that is null for base data.
                    baseNumber = dimensionDy.getString("assistantsource.number");
                    String assistTypeId = dimensionDy.getString("assistantsource.id");
                    // 辅助项
                    field = build.createField(AssistantField.class, fieldNumber, fieldName, baseNumber, assistTypeId,
                        ras);
                    break;
                case OTHER:
                    // 文本，创建文本类型字段
                    field = build.createTextField(fieldNumber, fieldName, "", 255);
                    break;
                case DATE:
                    // 日期类型
                    field = build.createDateTimeField(fieldNumber, fieldName, dateType);
                    break;
                case DENUMS:
                    // Enumeration dimensions are filtered by the analysis system's member
                    // permissions for this dimension before the drop-down list is built.
                    Long sysPk = this.analysisModel.getLong("analysis_system.id");
                    // 枚举 进行数据控制处理
                    SchemaDimMemPermission dimPermission =
                        PermissionUtil.getDimPermission(sysPk, Collections.singleton(dimensionDy.get("id")));
                    // 收集无权限的枚举值
                    List<String> needRemove = new ArrayList<>(10);
                    DynamicObjectCollection enums = dimensionDy.getDynamicObjectCollection("entryentityenums");
                    String number = dimensionDy.getString("number");
                    // Filtering applies only when a permission exists, is not undefined, has an
                    // entry under this dimension's number, and that entry's all flag is exactly
                    // FALSE. If all is null or TRUE, every value is kept.
                    if (dimPermission != null && !dimPermission.getUndefine()) {

                        if (dimPermission.getPermissions().get(number) != null
                            && Boolean.FALSE.equals(dimPermission.getPermissions().get(number).getAll())) {
                            Set<Object> in = dimPermission.getPermissions().get(number).getIn();
                            // An empty or null allow set removes nothing, rather than removing
                            // everything.
                            if (in != null && !in.isEmpty()) {
                                for (DynamicObject anEnum : enums) {
                                    if (!in.contains(anEnum.getString("value"))) {
                                        needRemove.add(anEnum.getString("value"));
                                    }
                                }
                            }
                            // 获取维度成员的权限控制 不显示的
                            Set<Object> notIn = dimPermission.getPermissions().get(number).getNotIn();
                            // Deny-set matches are added as well. For example, with values A, B
                            // and C, in = {A, B} and notIn = {B}, the removal list becomes C then
                            // B, and only A remains.
                            if (notIn != null && !notIn.isEmpty()) {
                                for (DynamicObject anEnum : enums) {
                                    if (notIn.contains(anEnum.getString("value"))) {
                                        needRemove.add(anEnum.getString("value"));
                                    }
                                }
                            }
                        }
                    }

                    // Drop-down items are keyed by title, so two enum rows with the same title
                    // leave only the last row's value.
                    Map<String, String> comItemMap = new HashMap<>(10);
                    for (DynamicObject anEnum : enums) {
                        if (!needRemove.contains(anEnum.getString("value"))) {
                            comItemMap.put(anEnum.getString("title"), anEnum.getString("value"));
                        }
                    }
                    field = build.createComboField(fieldNumber, fieldName, "", comItemMap);
                    break;
                default:
                    break;
            }
            // A null field means the type was not handled; no column and no settings entry are
            // created for that dimension.
            if(field!=null){
                // The id is set before the settings are stored, so ENTRY_FIELD_CONF and the prior
                // and hidden id lists all use the dimension primary key.
                field.setId(dimensionDy.getPkValue().toString());
                // 加入字段集合
                entityItems.add(field);
                // 缓存字段样式（必录等）
                ENTRY_FIELD_CONF.put(field.getId(), dimEntryFieldConfig(fieldConfiguration, dimension, dimensionDy, generateDynamicEntryDTO));
            }

        }
        return entityItems;
    }

    /**
     * Subclasses override this to supply initial per-dimension settings; the base class returns a
     * fresh default builder.
     */
    public FieldConfiguration buildDimEntryConfig(GenerateDynamicEntryDTO generateDynamicEntryDTO) {
        // 子类实现具体构建的逻辑
        return FieldConfiguration.builder();
    }

    /**
     * 维度样式
     */
    public FieldConfiguration dimEntryFieldConfig(FieldConfiguration fieldConfig, Dimension dimension,
        DynamicObject dim, GenerateDynamicEntryDTO generateDynamicEntryDTO) {

        // 子类实现具体构建的逻辑
        return fieldConfig.build();
    }
    /**
     * 构建度量字段
     *
     * @param entityItems 集合实体字段
     * @param generateDynamicEntryDTO 集合的关键字段
     */
    public List<EntityItem<?>> buildMesFieldsEntityItem(List<EntityItem<?>> entityItems,
        GenerateDynamicEntryDTO generateDynamicEntryDTO) {

        // Adds one decimal field per measure in the model's ordered measure list, with the measure
        // id as the field id.
        AnalysisModelMeasure measureModel = new AnalysisModelMeasure(this.analysisModel);

        // The index starts at the current list size, which is 0 when called from
        // buildCollectionEntityItem.
        DynamicEntryBuilderUtil<?> build = DynamicEntryBuilderUtil.builder().setIndex(entityItems.size()).build();
        for (Measure m : measureModel.getOrdMeasureList()) {
            FieldConfiguration fieldConfiguration = buildMesEntryConfig(generateDynamicEntryDTO);
            String fieldNumber = generateDynamicEntryDTO.convertToFieldKey(m.getNumber());
            String fieldName = m.getName();
            // The measure precision is stored as the scale, so a measure of precision 2 produces a
            // decimal field with 2 decimal places.
            fieldConfiguration.setScale(m.getPrecision());
            Field<?> field = build.createDecimalField(fieldNumber, fieldName, null, fieldConfiguration.getScale());
            // Prior measure ids from the adjust-type settings are matched against this id string.
            field.setId(m.getId().toString());
            // 加入字段集合
            entityItems.add(field);
            // 缓存字段样式（必录等）
            ENTRY_FIELD_CONF.put(field.getId(), mesEntryFieldConfig(fieldConfiguration));
        }

        return entityItems;
    }

    public FieldConfiguration buildMesEntryConfig(GenerateDynamicEntryDTO generateDynamicEntryDTO) {
        // 子类实现具体构建的逻辑
        return FieldConfiguration.builder();
    }

    /**
     * 度量控制样式
     */
    public FieldConfiguration mesEntryFieldConfig(FieldConfiguration fieldConfig) {
        // Default completion of measure settings; subclasses may override it to change the
        // finished configuration.
        return fieldConfig.build();
    }

    /**
     * 生成实体字段后会调用后续处理，包括添加默认值、监听事件等
     *
     * @param entityItems 集合实体字段
     */
    public List<EntityItem<?>> handleCollectionEntityItem(List<EntityItem<?>> entityItems,
        GenerateDynamicEntryDTO generateDynamicEntryDTO) {
        // 子类实现具体构建的逻辑
        return entityItems;
    }

    /**
     * Resolves the item's base entity id to the entity's number through the platform metadata
     * provider. The item must be castable to BasedataField.
     */
    private String getBaseDataNumberById(EntityItem<?> entityItem) {
        String baseEntityId = ((BasedataField)entityItem).getBaseEntityId();
        EntityMetadataProvider entityMetadataProvider = new EntityMetadataProvider();
        return entityMetadataProvider.getEntityNumberById(baseEntityId);
    }

    /**
     * Looks up the runtime data type of the referenced base entity by the number resolved above.
     */
    private IDataEntityType getBaseDataComplexType(EntityItem<?> entityItem) {
        return MetadataServiceHelper.getDataEntityType(getBaseDataNumberById(entityItem));
    }

    /**
     * Builds the entry grid control: it creates or reuses the cached fields, registers them with
     * the view's entity metadata when available, applies must-input, converts them to controls,
     * then clears the working settings map.
     */
    public EntryAp createDynamicEntryAp(GenerateDynamicEntryDTO generateDynamicEntryDTO, IFormView view) {
        EntryAp entryAp = new EntryAp();

        // 判断是否有父分录
        String parentId = generateDynamicEntryDTO.getParentId();
        // Without a parent id, the entry is left with no parent on the control.
        if (parentId != null) {
            entryAp.setParentId(parentId);
        }
        entryAp.setId(generateDynamicEntryDTO.getEntryEntityId());
        entryAp.setKey(generateDynamicEntryDTO.getEntryEntityKey());
        entryAp.setShowSeq(true);
        // 构建字段，包含增加默认值和事件

        List<EntityItem<?>> entityItems = buildCollectionEntityItem(generateDynamicEntryDTO);

        // 将生成的字段同步加入视图的实体元数据
        EntityMetadata entityMetadata = getEntityMetadata(view);
        // When there is no view or model, the fields are not added to any entity metadata, but the
        // controls are still produced.
        if (entityMetadata != null) {
            entityMetadata.getItems().addAll(entityItems);
            entityItems.forEach(item -> {
                item.setEntityMetadata(entityMetadata);
            });
        }
        //设置字段必录
        EntityItemFieldConfigHandle(generateDynamicEntryDTO, entityItems);


        List<ControlAp<?>> controlAps = convertToCollectionControlAp(generateDynamicEntryDTO,  entityItems);
        // Clearing here keeps settings from this key out of the next key's snapshot, which would
        // otherwise break the size check in EntityItemFieldConfigHandle. The conversions already
        // read from the cache, so clearing does not affect them.
        resetEntryFieldConfig();
        entryAp.getItems().addAll(controlAps);

        return entryAp;
    }

    /**
     * Empties only the working map; per-key caches and their snapshots remain.
     */
    public void resetEntryFieldConfig(){
        ENTRY_FIELD_CONF.clear();
    }


    /**
     * Returns null for a null view, which makes callers skip the metadata sync.
     */
    private static EntityMetadata getEntityMetadata(IFormView view) {
        if (view == null) {
            return null;
        }
        return getEntityMetadata(view.getModel());
    }

    /**
     * Follows model, main entity name, form id, runtime form metadata, entity id, runtime entity
     * metadata. It returns null only when the model is null.
     */
    private static EntityMetadata getEntityMetadata(IDataModel model) {
        if (model == null) {
            return null;
        }
        // 根据表单标识读取运行时表单元数据，再取其实体元数据
        MainEntityType mainType = model.getDataEntityType();
        // The form id is looked up from the main entity's name, so that name must match a form
        // number.
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        return (EntityMetadata)MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
    }

    /**
     * 注册动态列
     */
    public void registerDynamicCol(EntityType entityType,
        GenerateDynamicEntryDTO generateDynamicEntryDTO) {
        // Registers the entry's fields as data properties on the given entity type, using the same
        // cached build and must-input steps as the control path.
        List<EntityItem<?>> entityItems = buildCollectionEntityItem(generateDynamicEntryDTO);
        //设置字段必录
        EntityItemFieldConfigHandle(generateDynamicEntryDTO, entityItems);
        // The working map is cleared before conversion, which is fine because the conversion reads
        // from ENTRYFIELDS_CONFIG_CACHE.
        resetEntryFieldConfig();
        List<DynamicProperty> subCollDt = convertEntityItemsToDynamicProperty(entityItems, generateDynamicEntryDTO);
        // Each property is added in list order, including the extra _id properties for reference
        // fields.
        subCollDt.forEach(entityType::addProperty);
    }

    /**
     * Maps each supported field type to the matching runtime property type. The cached settings
     * for the entry key must contain every item id, or reading the settings fails before any type
     * is checked.
     */
    public List<DynamicProperty> convertEntityItemsToDynamicProperty(List<EntityItem<?>> entityItems,
        GenerateDynamicEntryDTO generateDynamicEntryDTO) {
        Map<String, FieldConfiguration> fieldConfigurations = ENTRYFIELDS_CONFIG_CACHE.get(generateDynamicEntryDTO.getEntryEntityKey());
        List<DynamicProperty> subCollDt = new ArrayList<>(entityItems.size());
        for (int i = 0; i < entityItems.size(); i++) {
            EntityItem<?> entityItem = entityItems.get(i);
            FieldConfiguration fieldConfiguration = fieldConfigurations.get(entityItem.getId());
            boolean mustIntput = fieldConfiguration.isMustIntput();
            DynamicProperty property = null;
            DynamicProperty refIdProp = null;
            String key = entityItem.getKey();
            LocaleString name = entityItem.getName();
            // The order of checks matters: the assistant check runs before the base-data check, so
            // an item matching both becomes an assistant property. Items matching no case are
            // skipped.
            if (entityItem instanceof DateTimeField) {
                DateTimeProp dateTimeProp = ((DateTimeField) entityItem).createDynamicProperty();
                dateTimeProp.setMustInput(mustIntput);
                property = dateTimeProp;
            } else if (entityItem instanceof TextField) {
                TextProp textProp = ((TextField) entityItem).createDynamicProperty();
                textProp.setMustInput(mustIntput);
                property = textProp;
            } else if (entityItem instanceof BigIntField) {
                BigIntProp bigIntProp = new BigIntProp();
                bigIntProp.setMustInput(mustIntput);
                property = bigIntProp;
            } else if (entityItem instanceof IntegerField) {
                IntegerProp integerProp = new IntegerProp();
                integerProp.setMustInput(mustIntput);
                property = integerProp;
            } else if (entityItem instanceof DecimalField) {
                // Besides precision and scale, decimal properties default to zero, allow null, and
                // include both bounds of their range.
                DecimalField decimalField = (DecimalField)entityItem;
                DecimalProp decimalProp = new DecimalProp();
                decimalProp.setMustInput(mustIntput);
                decimalProp.setPrecision(decimalField.getPrecision());
                decimalProp.setScale(decimalField.getScale());
                decimalProp.setZeroShow(decimalField.isZeroShow());
                decimalProp.setDefaultValue(BigDecimal.ZERO);
                decimalProp.setEnableNull(true);
                decimalProp.setInclMax(true);
                decimalProp.setInclMin(true);
                property = decimalProp;
            } else if (entityItem instanceof ComboField) {
                ComboProp comboProp = new ComboProp();
                comboProp.setMustInput(mustIntput);
                property = comboProp;
            } else if (entityItem instanceof AssistantField) {
                AssistantProp assistantProp = new AssistantProp();
                assistantProp.setName(key);
                // refId
                String baseEntityId = getBaseDataNumberById(entityItem);
                // The companion id property is a string when the referenced entity has a string
                // primary key and a long otherwise, and it is named key plus _id.
                refIdProp = PADimensionModel.isStringPrimaryKeyType(baseEntityId) ? new VarcharProp() : new LongProp();
                refIdProp.setName(key+"_id");
                ((PKFieldProp)refIdProp).setTableGroup(assistantProp.getTableGroup());
                // The id property takes the same table group as the reference property, then is
                // attached to it as its ref id.
                assistantProp.setRefIdProp((IDataEntityProperty)refIdProp);
                assistantProp.setAsstTypeId(((AssistantField)entityItem).getAsstTypeId());
                assistantProp.setRefIdPropName(refIdProp.getName());
                assistantProp.setBaseEntityId(baseEntityId);
                assistantProp.setFeatures(FeatureOption.Copyable.getValue());
                assistantProp.setComplexType(getBaseDataComplexType(entityItem));
                assistantProp.setMustInput(mustIntput);
                property = assistantProp;
            } else if (entityItem instanceof BasedataField) {
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setName(key);
                // Base-data fields are handled like assistant fields, without an assistant type
                // id.
                String baseEntityId = getBaseDataNumberById(entityItem);
                refIdProp = PADimensionModel.isStringPrimaryKeyType(baseEntityId) ? new VarcharProp() : new LongProp();
                refIdProp.setName(key+"_id");
                ((PKFieldProp)refIdProp).setTableGroup(basedataProp.getTableGroup());
                basedataProp.setRefIdProp((IDataEntityProperty)refIdProp);
                basedataProp.setRefIdPropName(refIdProp.getName());
                basedataProp.setBaseEntityId(baseEntityId);
                basedataProp.setComplexType(getBaseDataComplexType(entityItem));
                basedataProp.setFeatures(FeatureOption.Copyable.getValue());
                basedataProp.setMustInput(mustIntput);
                property =basedataProp;
            } else {
                // Unsupported item types produce no property at all, so they do not appear in the
                // returned list.
                continue;
            }
            property.setName(key);
            property.setDisplayName(name);
            // The db-ignore flag comes from the cached settings, so a subclass can mark a column
            // as not stored.
            property.setDbIgnore(fieldConfiguration.isDbIgnore());
            property.setAlias("");
            // The id property is added before its reference property, so each reference column
            // contributes two entries in that order.
            if(refIdProp!=null){
                subCollDt.add(refIdProp);
            }
            subCollDt.add(property);
        }

        return subCollDt;
    }

    /**
     * 调整分录控件的运行态配置
     */
    public void handleRuntimeItemsConfig(List<Control> runtimeItems, GenerateDynamicEntryDTO generateDynamicEntryDTO) {
        // Points every field control at this entry key. Base-data controls are set to single
        // selection, to respond to the F7 click, and to not fire property changes in batch.
        String entryEntityKey = generateDynamicEntryDTO.getEntryEntityKey();

            for (Control ctrl : runtimeItems) {
             if (ctrl instanceof FieldEdit) {
                 ((FieldEdit)ctrl).setEntryKey(entryEntityKey);
             }
            // This is a separate check rather than an else branch, so a base-data control also
            // gets the entry key above.
            if (ctrl instanceof BasedataEdit) {
                ((BasedataEdit)ctrl).setF7MultipleSelect(false);
                ((BasedataEdit)ctrl).setF7Click(true);
                ((BasedataEdit)ctrl).setBatchFirePropChanged(false);
            }
        }
    }
}
