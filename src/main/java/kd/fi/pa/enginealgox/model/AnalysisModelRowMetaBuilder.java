/*
 * Builds the row metas for the analysis model's data tables from entity metadata. The insert metas
 * take every stored property of the detail or summary entity. The update meta picks the key fields
 * and the measures out of the summary entity's fields. buildEntityFields decides which properties
 * count as columns, and toDataType maps each property to a dataset type.
 */
package kd.fi.pa.enginealgox.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Measure;

/**
 * The row metas of the rows written to an analysis model's data tables, read from the metadata of
 * its detail and summary entities: one field per stored column, in the entity's order.
 */
public class AnalysisModelRowMetaBuilder {

    private final DynamicObject analysisModel;

    private final AnalysisModelTable analysisModelTable;

    public AnalysisModelRowMetaBuilder(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
        this.analysisModelTable = new AnalysisModelTable(analysisModel);
    }

    public RowMeta buildInsertDetail() {
        // Entity numbers come from the model table, so these metas follow the entity metadata
        // rather than the model's dimension list.
        return new RowMeta(buildEntityFields(analysisModelTable.buildDetailEntityNum()).toArray(new Field[0]));
    }

    public RowMeta buildInsertSummary() {
        return new RowMeta(buildEntityFields(analysisModelTable.buildSummaryEntityNum()).toArray(new Field[0]));
    }

    /**
     * The summary row id and the sharding fields, which locate the row to update, then the
     * model's measures, which are updated.
     */
    public RowMeta buildUpdateSummary(List<String> shardingFields) {
        // All summary columns are read first. The named fields below are picked from this list.
        List<Field> entityFields = buildEntityFields(analysisModelTable.buildSummaryEntityNum());
        List<String> names = new ArrayList<>();
        names.add("id");
        // id comes first once. A sharding field named id, in any case, is skipped so that it does
        // not appear twice.
        shardingFields.stream().filter(t -> !"id".equalsIgnoreCase(t)).forEach(names::add);
        AnalysisModelMeasure modelMeasure = new AnalysisModelMeasure(analysisModel);
        modelMeasure.getOrdMeasureList().stream().map(Measure::getNumber).forEach(names::add);
        modelMeasure.getCalcMeasureList().stream().map(Measure::getNumber).forEach(names::add);
        List<Field> fields = new ArrayList<>();
        for (String name : names) {
            // Names are matched ignoring case and are kept in the order of names, not in entity
            // order. A name with no summary column is left out without error.
            entityFields.stream().filter(t -> t.getName().equalsIgnoreCase(name)).findFirst().ifPresent(fields::add);
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    private static List<Field> buildEntityFields(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<Field> fields = new ArrayList<>();
        for (DynamicProperty property : entityType.getProperties()) {
            // Properties without an alias, properties marked db-ignored, entry properties and
            // multi-basedata properties are skipped, so only stored scalar columns remain.
            if (property.getAlias() != null && !property.isDbIgnore() && !(property instanceof EntryProp)
                && !(property instanceof MulBasedataProp)) {
                fields.add(new Field(property.getName(), toDataType(property)));
            }
        }
        return fields;
    }

    private static DataType toDataType(DynamicProperty property) {
        // A basedata property becomes a Long, since its column holds the referenced id.
        Class<?> type = property instanceof BasedataProp ? Long.class : property.getPropertyType();
        if (type == Long.class) {
            return DataType.LongType;
        } else if (type == Integer.class) {
            return DataType.IntegerType;
        } else if (type == BigDecimal.class) {
            return DataType.BigDecimalType;
        } else if (type == Boolean.class) {
            return DataType.BooleanType;
        } else if (type == Date.class) {
            return DataType.DateType;
        }
        // Any other property type, such as String or an unlisted class, falls back to String.
        return DataType.StringType;
    }
}
