/*
 * Reads an adjustment type's per-model entry settings and turns its stored check condition into a
 * query filter. queryModelSetting loads the whole type and copies the first entry whose analysis
 * model matches into a DTO. The DTO holds the dimension, hidden dimension and measure ids, plus
 * the raw condition JSON and its description. getConditionQFilter queries only that entry's
 * condition JSON, deserializes it and builds a QFilter. The filter is built against the given
 * entity or, when none is given, against the analysis model's detail entity.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.dto.DataAdjustTypeDTO;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * 调整类型 分析单元 拼接
 */
public class DataAdjustTypeHelper {

    private static final Log logger = LogFactory.getLog(DataAdjustTypeHelper.class);

    public static DataAdjustTypeDTO queryModelSetting(Long dataAdjustTypeId, Long analModelId){

        DataAdjustTypeDTO result = new DataAdjustTypeDTO();
        // A missing model, a missing type or type id 0 yields an empty DTO rather than null; the
        // same empty DTO comes back when no entry matches the model.
        if (analModelId == null || dataAdjustTypeId == null || dataAdjustTypeId.longValue() == 0l) {
            return result;
        }
        String selectFields = "id, analysissystem.id, entryentity.analmodel, entryentity.dimension, entryentity" +
                ".hide_dim,"
                + " entryentity.measure, entryentity.checkcondition_tag,"
                + ", entryentity.checkconditiondesc";
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(dataAdjustTypeId, "pa_dataadjusttype", selectFields);
        DynamicObjectCollection collection = obj.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : collection) {

            // Entries are matched by model id, and the break below means only the first match is
            // used.
            Long id = dynamicObject.getLong("analmodel_id");
            if(!analModelId.equals(id)) {
                continue;
            }

            // 维度
            List<Long> dimensionIds = new ArrayList<Long>();
            Object mulDimension = dynamicObject.get("dimension");
            if (mulDimension != null) {
                // Each multi-select element wraps the selected record under fbasedataid, so the id
                // is read from there; an unset field leaves an empty list.
                dimensionIds = ((MulBasedataDynamicObjectCollection)mulDimension).stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
            }

            List<Long> hideDimIds = new ArrayList<Long>();
            Object mulHideDim = dynamicObject.get("hide_dim");
            if (mulHideDim != null) {
                hideDimIds = ((MulBasedataDynamicObjectCollection)mulHideDim).stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
            }

            List<Long> measureIds = new ArrayList<Long>();
            Object mulMeasure = dynamicObject.get("measure");
            if (mulMeasure != null) {
                measureIds = ((MulBasedataDynamicObjectCollection)mulMeasure).stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
            }

            // The condition is passed on as raw JSON; getConditionQFilter is where it is parsed.
            String conditionJson = dynamicObject.getString("checkcondition_tag");
            String checkConditionDesc = dynamicObject.getString("checkconditiondesc");

            result.setCheckConditionDesc(checkConditionDesc);
            result.setPriorDimensions(dimensionIds);
            result.setHideDim(hideDimIds);
            result.setPriorMeasures(measureIds);
            result.setDataFilter(conditionJson);
            break;
        }

        return result;
    }

    /**
     * 获取调整类型条件过滤
     * @param entityNumber  数据表
     * @param dataAdjustTypeId 调整类型Id
     * @param analModelId 分析模型Id
     * @Return 调整类型条件过滤条件
     **/
    public static QFilter getConditionQFilter(String entityNumber, Long dataAdjustTypeId, Long analModelId) {
        logger.info("into getConditionQFilter method, entityNumber："+entityNumber
                +", dataAdjustTypeId: " + dataAdjustTypeId + ", analModelId:" + analModelId);

        QFilter qFilter = null;
        // Returns null, not an empty filter, for the same invalid ids as queryModelSetting, so
        // callers must handle null.
        if (analModelId == null || dataAdjustTypeId == null || dataAdjustTypeId.longValue() == 0l) {
            return qFilter;
        }
        String conditionJson = "";
        QFilter idFilter = new QFilter("id", "=", dataAdjustTypeId);
        // Filtering on the entry's model makes the query return rows for that model's entry.
        QFilter modelFilter = new QFilter("entryentity.analmodel", "=", analModelId);
        QFilter[] filters = new QFilter[] {idFilter, modelFilter};

        String selectFields = "id, analysissystem.id, entryentity.analmodel, entryentity.checkcondition_tag";
        // The DataSet is closed by try-with-resources once the row has been read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("Pa.DataAdjustTypeHelper", "pa_dataadjusttype",
                selectFields, filters,null)) {

            // Only the first returned row is read; if there is none, conditionJson stays empty and
            // the method returns null.
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                conditionJson = row.getString("entryentity.checkcondition_tag");
            }
        }
        logger.info("conditionJson："+conditionJson);
        // A blank condition also leaves the result null.
        if (StringUtils.isNotBlank(conditionJson)) {
            if (StringUtils.isEmpty(entityNumber)) {
                if (ObjectUtils.isEmpty(analModelId)) {
                    throw new KDBizException("");
                } else {
                    // With no entity given, the filter is built against the detail entity number
                    // derived from the analysis model, so the condition's field names resolve
                    // against that entity.
                    DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(analModelId, MetadataServiceHelper.getDataEntityType("pa_analysismodel"));
                    AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
                    entityNumber = analysisModelTable.buildDetailEntityNum();
                }
            }
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson,
                    FilterCondition.class);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
            filterBuilder.buildFilter(false);
            qFilter = filterBuilder.getQFilter();
            logger.info("qFilter："+qFilter);
        }

        return qFilter;
    }
}
