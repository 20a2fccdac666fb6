package kd.fi.pa.conf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.bservice.MatchDimension;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.utils.PAUtil;

/**
 * Runs a fetch function (a JoinTableDTO): queries each source bill with its selected fields and
 * filters, joins the bills by the relation's conditions and returns one row per dimension
 * combination holding each dimension's value under the dimension number and the summed measure.
 */
public class JoinTableServiceImpl {

    private static final Log logger = LogFactory.getLog(JoinTableServiceImpl.class);
    private static final String ALGO_KEY = "kd.fi.pa.conf.JoinTableServiceImpl";

    private final JoinTableDTO joinTableDTO;

    public JoinTableServiceImpl(JoinTableDTO joinTableDTO) {
        this.joinTableDTO = joinTableDTO;
    }

    /**
     * A period factor is scoped by the given period, or by the function's own execution period
     * when none is given; any other factor by the function's execution period. Without a period
     * no period filter applies. The period dimension never becomes a result column (the period
     * is a filter, and a period factor carries it itself). The measure is named valueKey.
     */
    public DataSet queryDataSet(String valueKey, String factorType, Long period) {
        Object periodPk = ShareFactorTypeEnum.PERIOD.getCode().equals(factorType) && PAUtil.idNotNull(period)
                ? period : joinTableDTO.getExecParamPeriodPkvalue();
        if (PAUtil.idNotNull(periodPk)) {
            joinTableDTO.paramPeriod(periodPk);
        }
        joinTableDTO.removePeriodDimension();

        Map<String, JoinTableQuery> queryMap = joinTableDTO.buildJoinTableQueryMap();
        Map<String, DataSet> billDataSets = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : joinTableDTO.buildSelectFieldsMap().entrySet()) {
            JoinTableQuery query = queryMap.get(entry.getKey());
            billDataSets.put(entry.getKey(), QueryServiceHelper.queryDataSet(ALGO_KEY, entry.getKey(),
                    String.join(",", entry.getValue()), query == null ? null : query.buildQFilters(), null));
        }
        logger.info("fetch function bills: " + billDataSets.keySet());
        try (DataSet joined = join(billDataSets)) {
            DataSet result = sumByDimensions(joined);
            return JoinTableDTO.KEY_MEASURE_FIELD.equals(valueKey) ? result
                    : result.addField(JoinTableDTO.KEY_MEASURE_FIELD, valueKey);
        }
    }

    /**
     * Joins the bills in the order of the relation's conditions: the first condition's left bill
     * starts, and each new right bill is joined to what is joined so far on all its conditions.
     */
    private DataSet join(Map<String, DataSet> billDataSets) {
        Map<String, List<JoinTableOnLeftToRight>> onsByRight = new LinkedHashMap<>();
        for (JoinTableOnLeftToRight on : joinTableDTO.buildJoinTableRelation().buildJoinTableOnLeftToRight()) {
            onsByRight.computeIfAbsent(on.getRightbill(), k -> new ArrayList<>()).add(on);
        }
        Set<String> joinedBills = new HashSet<>();
        DataSet result = null;
        for (Map.Entry<String, List<JoinTableOnLeftToRight>> entry : onsByRight.entrySet()) {
            if (result == null) {
                String firstBill = entry.getValue().get(0).getLeftbill();
                result = billDataSets.get(firstBill);
                joinedBills.add(firstBill);
            }
            DataSet right = billDataSets.get(entry.getKey());
            JoinDataSet joinDataSet = result.join(right);
            for (JoinTableOnLeftToRight on : entry.getValue()) {
                joinDataSet = joinDataSet.on(alias(on.getLeftbill(), on.getLeftfieldv()),
                        alias(on.getRightbill(), on.getRightfieldv()));
            }
            result = joinDataSet.select(result.getRowMeta().getFieldNames(), right.getRowMeta().getFieldNames()).finish();
            joinedBills.add(entry.getKey());
        }
        if (result == null && billDataSets.size() == 1) {
            return billDataSets.values().iterator().next();
        }
        if (result == null || !joinedBills.containsAll(billDataSets.keySet())) {
            throw new KDBizException(ResManager.loadKDString("“取数函数”的来源单据未全部配置关联关系。",
                    "JoinTableServiceImpl_0", "fi-pa-business"));
        }
        return result;
    }

    /**
     * One row per distinct combination of dimension values, in first-seen order, with the
     * measure summed (a null measure counts as zero).
     */
    private DataSet sumByDimensions(DataSet joined) {
        List<MatchDimension> dimensions = joinTableDTO.createDimensions();
        Map<String, String> dimensionColumns = joinTableDTO.buildDimensionValueResultMap();
        String measureColumn = joinTableDTO.buildMeasureValueResultMap().get(JoinTableDTO.KEY_MEASURE_FIELD);
        Map<List<Object>, BigDecimal> sums = new LinkedHashMap<>();
        for (Row row : joined) {
            List<Object> key = new ArrayList<>(dimensions.size());
            for (MatchDimension dimension : dimensions) {
                key.add(row.get(dimensionColumns.get(dimension.getNumber())));
            }
            Object measure = measureColumn == null ? null : row.get(measureColumn);
            BigDecimal value = measure == null ? BigDecimal.ZERO : new BigDecimal(measure.toString());
            sums.merge(key, value, BigDecimal::add);
        }
        List<Object[]> rows = new ArrayList<>(sums.size());
        sums.forEach((key, sum) -> {
            List<Object> row = new ArrayList<>(key);
            row.add(sum);
            rows.add(row.toArray());
        });
        return Algo.create(ALGO_KEY).createDataSet(rows, joinTableDTO.buildResultRowMeta());
    }

    private static String alias(String bill, String field) {
        return String.format("%s_%s", bill, field);
    }
}
