/*
 * Holds a serializable fetch configuration that joins several bills. Each configuration entry
 * keeps its column names in rowMetaMap and its row arrays in datasMap, and rows are read by the
 * column's position in those names. The build methods turn these rows into the dimension list, one
 * query object per bill, the result RowMeta, and matching column-name maps. Each builder caches
 * its result on first call and never rebuilds it. For that reason, paramPeriod and
 * removePeriodDimension must run before the builders: the period filters in qfilterMap are
 * attached only when queryMap is first built.
 */
package kd.fi.pa.conf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.bservice.MatchDimension;
import kd.fi.pa.dto.DateRangeDTO;
import kd.fi.pa.utils.PAUtil;

public class JoinTableDTO implements Serializable {
    /**
     * 数据标识
     */
    public static final String KEY_MEASURE_FIELD = "_value";

    private static final long serialVersionUID = -3714759295237192894L;

    //自定义自定义参数单据实体和参数列表
    private final Map<String, List<QFilter>> qfilterMap = new HashMap<>();
    //数据中心
    private Object model;
    //sourcebill
    private List<Object> sourcebill;
    //连接关系
    private String jointablerelation;
    private String jointablerelationv;
    //数据集合
    private Map<String,String[]> rowMetaMap = new LinkedHashMap<>();
    /**
     * Each row array lines up by position with the column-name array that rowMetaMap holds for the
     * same entry key.
     */
    private Map<String,List<Object[]>> datasMap = new LinkedHashMap<>();
    //维度的实体对象
    private List<MatchDimension> dimensions;
    /**
     * Caches are filled on first use by their build methods and are never cleared.
     */
    private Map<String, JoinTableQuery> queryMap;

    //单据中需要查询的字段映射关系，
    private Map<String, Set<String>> selectFieldsMap;
    private JoinTableRelation relation;

    /**
     * Compared against each dimension row's dimension.id value to find the period dimension's row.
     */
    private Object periodDimensionId;
    //期间匹配范围 比对范围
    private String periodMatchscope;
    //默认期间id
    private Long defaultperiodPkvalue;
    //指标期间id
    private Object periodPkvalue;


    /**
     * Match scope for quarters. Under it, the range starts at the first period of the current
     * period's quarter. Under "1" it starts at the first period of the year.
     */
    public static final String QUARTER_SCOPE = "3";

    public JoinTableDTO() {
    }

    /**
     * A null scope is reported as "0", which paramPeriod treats as matching the single given
     * period only.
     */
    public String getPeriodMatchscope() {
        if (periodMatchscope == null) {
            return "0";
        }
        return periodMatchscope;
    }


    public void setPeriodMatchscope(String periodMatchscope) {
        this.periodMatchscope = periodMatchscope;
    }

    /**
     * Only this getter turns null into 0L. getExecParamPeriodPkvalue reads the field directly, so
     * it can still return null.
     */
    public Long getDefaultperiodPkvalue() {
        if (defaultperiodPkvalue==null) {
            return 0L;
        }
        return defaultperiodPkvalue;
    }

    public void setDefaultperiodPkvalue(Long defaultperiodPkvalue) {
        this.defaultperiodPkvalue = defaultperiodPkvalue;
    }

    /**
     * Worked cases. If periodPkvalue is absent per PAUtil.idIsNull and the scope is "1", the
     * default period id is returned, even when that id is null. If it is absent and the scope is
     * "0", the absent periodPkvalue itself is returned. If periodPkvalue is present, it is
     * returned whatever the scope.
     */
    public Object getExecParamPeriodPkvalue() {
        //如果指标期间为空,并且期间匹配范围不为明细匹配：
        //即，periodPkvalue指标期间id不存在时，并且匹配范围是0，那么应该执行时默认期间为null
        if (PAUtil.idIsNull(periodPkvalue) && !Objects.equals(getPeriodMatchscope(), "0")) {
            //如果取数函数上指标期间不存在的情况下，匹配范围 不为明细匹配的情况 ，那么执行时，期间id应该取取数函数上的默认期间
            return defaultperiodPkvalue;
        }
        // 指标期间id存在，并且匹配范围是0，那么应该执行时就使用指标期间
        // 指标期间id不存在时，并且匹配范围是0，那么应该执行时默认期间为null
        return periodPkvalue;
    }

    public Object getPeriodPkvalue() {
        return periodPkvalue;
    }

    public void setPeriodPkvalue(Object periodPkvalue) {
        this.periodPkvalue = periodPkvalue;
    }

    public Map<String, String[]> getRowMetaMap() {
        return rowMetaMap;
    }

    public void setRowMetaMap(Map<String, String[]> rowMetaMap) {
        this.rowMetaMap = rowMetaMap;
    }

    public Map<String, List<Object[]>> getDatasMap() {
        return datasMap;
    }

    public void setDatasMap(Map<String, List<Object[]>> datasMap) {
        this.datasMap = datasMap;
    }

    /**
     * Creates and stores an empty list on first call, so callers can add to the returned list.
     */
    public List<Object> getSourcebill() {
        if (sourcebill == null){
            sourcebill = new ArrayList<>();
        }
        return sourcebill;
    }

    public void setSourcebill(List<Object> sourcebill) {
        this.sourcebill = sourcebill;
    }


    public String getJointablerelation() {
        return jointablerelation;
    }

    public void setJointablerelation(String jointablerelation) {
        this.jointablerelation = jointablerelation;
    }


    public String getJointablerelationv() {
        return jointablerelationv;
    }

    public void setJointablerelationv(String jointablerelationv) {
        this.jointablerelationv = jointablerelationv;
    }

    public Object getPeriodDimensionId() {
        return periodDimensionId;
    }

    public void setPeriodDimensionId(Object periodDimensionId) {
        this.periodDimensionId = periodDimensionId;
    }

    /**
     * When jointablerelationv is blank, returns a new empty relation and caches nothing. Otherwise
     * it parses the JSON once and keeps the result, so later changes to jointablerelationv are not
     * seen.
     */
    public JoinTableRelation buildJoinTableRelation() {

        if (relation == null) {
            if (!StringUtils.isNotBlank(jointablerelationv)){
                return new JoinTableRelation();
            }
            relation = SerializationUtils.fromJsonString(jointablerelationv, JoinTableRelation.class);
        }
        return relation;
    }


    /**
     * Returns the position of the first column name equal to fieldKey, or -1 if none matches. The
     * entry must be present in rowMetaMap.
     */
    private int findFieldIndex(String entryEntity, String fieldKey) {
        String[] rowmetastr = this.getRowMetaMap().get(entryEntity);
        for (int i = 0; i < rowmetastr.length; i++) {
            if (Objects.equals(fieldKey,rowmetastr[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 构建当前查询涉及的维度
     * @return
     */
    public List<MatchDimension> createDimensions() {
        // Builds one dimension per entryentitydimension row, in row order, and caches the list.
        // Rows removed after the first call still appear in the cached list.
        if (dimensions == null) {
            int fieldIndex = findFieldIndex("entryentitydimension", "dimension.id");
            List<Object[]> datas = this.getDatasMap().get("entryentitydimension");
            dimensions = new ArrayList<>(datas.size());
            for (Object[] data : datas) {
                MatchDimension matchDimension = MatchDimension.create(data[fieldIndex]);
                dimensions.add(matchDimension);
            }
        }
        return dimensions;
    }

    /**
     * 构建不同数据源对应的查询对象，可以获取每个数据源实体需要查询的字段、过滤出id值
     * @return
     */
    public Map<String, JoinTableQuery> buildJoinTableQueryMap() {
        if (queryMap == null) {
            //过滤方案
            List<Object[]> datas = this.getDatasMap().get("entryentityfilter");
            String[] rowmeta = this.getRowMetaMap().get("entryentityfilter");
            // Builds one query per bill entity number. If two filter rows name the same bill, the
            // later row replaces the earlier one. Custom filters are attached only here, so
            // filters added after this point are lost.
            queryMap = new HashMap<>(datas.size());
            for (Object[] data : datas) {
                JoinTableQuery joinTableQuery = new JoinTableQuery(rowmeta, data);
                String billEntityNumber = joinTableQuery.getBillEntityNumber();
                List<QFilter> qFilters = qfilterMap.get(billEntityNumber);
                if(qFilters !=null){
                    joinTableQuery.addCusParams(qFilters);
                }
                queryMap.put(billEntityNumber, joinTableQuery);
            }
        }
        return queryMap;
    }

    /**
     * 构建查询结果集合的结构
     * @return
     */
    public RowMeta buildResultRowMeta() {
        // Field order is the dimensions in row order, then the BigDecimal measure. For example,
        // two dimensions give three fields, with _value last.
        List<MatchDimension> dimensions = createDimensions();
        List<Field> fields = new ArrayList<>(dimensions.size() + 1);
        for (MatchDimension dimension : dimensions) {
            fields.add(dimension.createField());
        }
        fields.add(new Field(KEY_MEASURE_FIELD, DataType.BigDecimalType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * 构建维度值与查询结果集合的映射关系
     * @return
     */
    public Map<String,String> buildDimensionValueResultMap() {
        // Maps each dimension number to "mapbill_billfield". For example, mapbill 1001 with
        // billfieldv "org" gives "1001_org", the same alias that putSelectFieldsMap gives that
        // column. If a number repeats, the later row's value wins.
        int dimensionIndex = findFieldIndex("entryentitydimension", "dimension.id");
        int mapbillIndex = findFieldIndex("entryentitydimension", "mapbill.id");
        int billfieldIndex = findFieldIndex("entryentitydimension", "billfieldv");
        List<Object[]> datas = this.getDatasMap().get("entryentitydimension");

        Map<String,String> valueResultMap = new LinkedHashMap<>(datas.size());
        for (Object[] row : datas) {
            String number =  MatchDimension.create(row[dimensionIndex]).getNumber();
            valueResultMap.put(number, String.format("%s_%s",
                    row[mapbillIndex], row[billfieldIndex]));
        }
        return valueResultMap;
    }

    /**
     * 构建指标值与查询结果集合的映射关系
     * @return
     */
    public Map<String,String> buildMeasureValueResultMap() {
        // Every row writes the same _value key, so only the last measure row's "bill_field"
        // survives. The map holds at most one entry.
        int measuremapbillIndex = findFieldIndex("entryentitymeasure", "measuremapbill.id");
        int measuremapbillfieldIndex = findFieldIndex("entryentitymeasure", "measuremapbillfieldv");
        List<Object[]> entryentitymeasure = this.getDatasMap().get("entryentitymeasure");
        Map<String,String> valueResultMap = new LinkedHashMap<>(entryentitymeasure.size());
        for (Object[] row : entryentitymeasure) {
            valueResultMap.put(KEY_MEASURE_FIELD,
                    String.format("%s_%s",row[measuremapbillIndex],
                    row[measuremapbillfieldIndex]));
        }
        return valueResultMap;
    }

    /**
     * 构建单据中需要查询的字段映射关系，如查询bal1时，返回：bal1 as billId_bal1
     * 防止字段名称重复
     * @return
     */
    public Map<String, Set<String>> buildSelectFieldsMap() {

        // Collects the fields each bill must select: both sides of every join condition, every
        // dimension mapping, and every measure mapping. The per-bill sets drop a field that is
        // used twice in the same bill.
        if (selectFieldsMap==null) {
            //查询的字段收集
            selectFieldsMap = new HashMap<>();

            //关联关系中用到的字段
            JoinTableRelation joinTableRelation = buildJoinTableRelation();
            List<JoinTableOnLeftToRight> leftToRights = joinTableRelation.buildJoinTableOnLeftToRight();
            for (JoinTableOnLeftToRight leftToRight : leftToRights) {
                putSelectFieldsMap(leftToRight.getLeftbill(),leftToRight.getLeftfieldv());
                putSelectFieldsMap(leftToRight.getRightbill(),leftToRight.getRightfieldv());
            }

            //维度值用到的字段
            int mapbillIndex = findFieldIndex("entryentitydimension", "mapbill.id");
            int billfieldIndex = findFieldIndex("entryentitydimension", "billfieldv");
            List<Object[]> datas = this.getDatasMap().get("entryentitydimension");
            for (Object[] row : datas) {
                // String.valueOf turns a null cell into the text "null", which then becomes a bill
                // key.
                putSelectFieldsMap(String.valueOf(row[mapbillIndex]),
                        String.valueOf(row[billfieldIndex]));
            }

            //财务指标用到的字段
            int measuremapbillIndex = findFieldIndex("entryentitymeasure", "measuremapbill.id");
            int measuremapbillfieldIndex = findFieldIndex("entryentitymeasure", "measuremapbillfieldv");
            List<Object[]> entryentitymeasure = this.getDatasMap().get("entryentitymeasure");
            for (Object[] row : entryentitymeasure) {
                putSelectFieldsMap(String.valueOf(row[measuremapbillIndex]),
                        String.valueOf(row[measuremapbillfieldIndex]));
            }
        }
        return selectFieldsMap;
    }


    private void putSelectFieldsMap(String mapKey, String setVal) {
        // For example, setVal "bal1" and mapKey "1001" give "bal1 as 1001_bal1". Prefixing the
        // bill id keeps a field of the same name in different bills apart.
        String selectAsFields = String.format("%s as %s_%s", setVal, mapKey,
                setVal);
        selectFieldsMap.computeIfAbsent(mapKey, k->new HashSet<>()).add(selectAsFields);
    }


    private void putQfilterMap(String mapKey, QFilter qFilter) {
        qfilterMap.computeIfAbsent(mapKey, k->new ArrayList<>()).add(qFilter);
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }


    public void tryValid() {
    }

    /**
     * Scope "0" passes a null start, meaning the single period. Scopes "1" and "3" pass the
     * interval start found from the period. Any other scope passes 0L. paramsPeriodScope then
     * separates null, ids that PAUtil.idNotNull accepts, and the rest.
     */
    public void paramPeriod(Object pkValue) {
        String matchscope = getPeriodMatchscope();
        if ("0".equals(matchscope)) {
            paramsPeriodScope(null, pkValue);
        } else if ("1".equals(matchscope) || QUARTER_SCOPE.equals(matchscope)) {
            paramsPeriodScope(getIntervalStartPeriod(pkValue, matchscope), pkValue);
        } else {
            paramsPeriodScope(0L, pkValue);
        }
    }

    /**
     * Returns null when the period already opens its year (scope "1") or its quarter (scope "3"),
     * or when the query finds nothing. Example: scope "3" and periodnumber 5 is not a quarter
     * start. The method then takes the lowest periodnumber with the same type, year and quarter,
     * and returns that period's primary key.
     */
    private Object getIntervalStartPeriod(Object pkValue, String matchScope) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "bd_period", "periodtype,periodyear,periodquarter,periodnumber");
        int periodNumber = period.getInt("periodnumber");
        if (isPeriodStartMonth(periodNumber, matchScope)) {
            return null;
        } else {
            QFilter qFilter = new QFilter("periodtype", "=", period.getLong("periodtype_id")).and(
                    new QFilter("periodyear", "=", period.getInt("periodyear")));
            if (QUARTER_SCOPE.equals(matchScope)) {
                qFilter.and(new QFilter("periodquarter", "=", period.getInt("periodquarter")));
            }
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bd_period", qFilter.toArray(), "periodnumber asc", 1);
            if (pks.size() == 1) {
                return pks.get(0);
            }
        }

        return null;
    }

    /**
     * month is the periodnumber. Scope "3" treats numbers 1, 4, 7 and 10 as starts, and any other
     * scope treats only number 1 as a start.
     */
    private boolean isPeriodStartMonth(int month, String matchScope) {
        if (QUARTER_SCOPE.equals(matchScope)) {
            return month == 1 || month == 4 || month == 7 || month == 10;
        } else {
            return month == 1;
        }
    }

    /**
     * Finds the period dimension's bill and field, resolves the field's property on that bill, and
     * stores a filter for that bill. It throws when no row matches or when the property is neither
     * a date nor basedata.
     */
    private void paramsPeriodScope(Object startPkvalue, Object endPkValue) {
        int dimensionIndex = findFieldIndex("entryentitydimension", "dimension.id");
        List<Object[]> datas = this.getDatasMap().get("entryentitydimension");

        String periodbillId = null;
        String periodField = null;

        for (Object[] row : datas) {
            // The loop does not stop at a match, so if several rows share the period dimension id,
            // the last one decides.
            if (Objects.equals(getPeriodDimensionId(), row[dimensionIndex])) {
                int mapbillIndex = findFieldIndex("entryentitydimension", "mapbill.id");
                int billfieldIndex = findFieldIndex("entryentitydimension", "billfieldv");
                periodbillId  = Objects.toString(row[mapbillIndex], null);
                periodField = Objects.toString(row[billfieldIndex], null);
            }
        }

        if (StringUtils.isEmpty(periodbillId) || StringUtils.isEmpty(periodField)) {
            throw new KDBizException(ResManager.loadKDString("“取数函数”的维度映射，“期间”未配置映射关系。",
                    "JoinTableDTO_0", "fi-pa-business", new Object[0]));
        }
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(periodbillId);
        IDataEntityProperty property ;
        // For a dotted path such as "a.b.period", only "period" is looked up among the bill's
        // fields. The full path is still used in the filter.
        if(periodField.contains(".")){
            //多级字段，取出最后一个字段
            String propName = periodField.substring(periodField.lastIndexOf('.')+1);
            property = billEntityType.getAllFields().get(propName);
        }else {
            property = billEntityType.getAllFields().get(periodField);
        }

        if (property instanceof DateTimeProp){
            DynamicObject endPeriod = BusinessDataServiceHelper.loadSingleFromCache(endPkValue, "bd_period", "begindate,enddate");
            Date enddate = endPeriod.getDate("enddate");
            Date begindate;
            // A null start means the end period's own begin date, so the range covers exactly one
            // period. Otherwise the start period's begin date is used, or no lower date is used at
            // all.
            if(startPkvalue == null){
                begindate = endPeriod.getDate("begindate");
            } else if(PAUtil.idNotNull(startPkvalue)){
                DynamicObject startPeriod = BusinessDataServiceHelper.loadSingleFromCache(startPkvalue, "bd_period", "begindate,enddate");
                begindate = startPeriod.getDate("begindate");
            }else {
                begindate = null;
            }
            // The time section runs from the chosen begin date to the end period's end date.
            QFilter qFilter = PAUtil.timeSection(periodField, new DateRangeDTO(begindate, enddate));
            putQfilterMap(periodbillId,qFilter);
        }else if (property instanceof BasedataProp) {
            if(PAUtil.idNotNull(startPkvalue)){
                // Compares period ids, so the range assumes ids rise with time, the same ordering
                // PAPeriodUtils relies on.
                putQfilterMap(periodbillId,new QFilter(periodField,">=",startPkvalue).and(periodField,"<=",endPkValue));
            } else if(startPkvalue == null){
                putQfilterMap(periodbillId,new QFilter(periodField,"=",endPkValue));
            }else {
                putQfilterMap(periodbillId,new QFilter(periodField,"<=",endPkValue));
            }
        }else{
            throw new KDBizException("period params is erro.");
        }

    }

    public void removePeriodDimension() {
        int dimensionIndex = findFieldIndex("entryentitydimension", "dimension.id");
        List<Object[]> datas = this.getDatasMap().get("entryentitydimension");
        // Removes every row whose dimension id equals periodDimensionId, in place, from the list
        // held in datasMap. The list must therefore be mutable. This must run before
        // createDimensions caches the dimension list.
        datas.removeIf(next -> Objects.equals(periodDimensionId, next[dimensionIndex]));
    }
}
