package kd.fi.pa.enginealgox.func.summary;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;

/**
 * Fills the calculated measures of each row from its ordinary measures and the profit-and-loss
 * type (pltype) of its account: a calculated measure takes the value of the model's first ordinary
 * measure (its amount), negated for an expense account (pltype 2), so that it adds income and takes
 * off expenses. The row meta stays the same; a model without calculated measures, or whose rows
 * lack an ordinary measure, leaves rows as they are.
 */
public class AccountPltypeCalcMeasureMapFunction extends MapFunction {

    private static final long serialVersionUID = -5206606317306512214L;

    /** 损益类型: 费用 */
    private static final String PLTYPE_EXPENSE = "2";

    private final PARowMetaBuilder rowMetaBuilder;

    private final String accountField;

    private final String amountMeasure;

    private final List<String> calcMeasureList;

    /** pltype of each account read so far */
    private final Map<Long, String> pltypeMap = new HashMap<>(16);

    public AccountPltypeCalcMeasureMapFunction(RowMeta rowMeta, AnalysisModelConfigDTO modelConfigDTO) {
        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        Dimension accountDim = modelConfigDTO.getAnalysisModelDimension().getAccountDim();
        this.accountField = accountDim == null ? null : accountDim.getNumber();
        this.amountMeasure = numbersIn(rowMeta, modelConfigDTO.getAnalysisModelMeasure().getOrdMeasureList()).stream()
            .findFirst().orElse(null);
        this.calcMeasureList = numbersIn(rowMeta, modelConfigDTO.getAnalysisModelMeasure().getCalcMeasureList());
    }

    @Override
    public RowX map(RowX row) {
        if (calcMeasureList.isEmpty() || amountMeasure == null) {
            return row;
        }
        PARowXProcessor processor = rowMetaBuilder.create(row);
        Object amount = processor.getValue(amountMeasure);
        BigDecimal value = amount == null ? BigDecimal.ZERO : new BigDecimal(amount.toString());
        if (PLTYPE_EXPENSE.equals(getPltype(accountField == null ? null : processor.getValue(accountField)))) {
            value = value.negate();
        }
        for (String measure : calcMeasureList) {
            processor.updateValue(measure, value);
        }
        return processor.getRowX();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMetaBuilder.getRowMeta();
    }

    private String getPltype(Object accountId) {
        if (accountId == null) {
            return null;
        }
        Long id = Long.valueOf(accountId.toString());
        return pltypeMap.computeIfAbsent(id, t -> {
            DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "pltype",
                new QFilter("id", "=", t).toArray());
            return account == null ? null : account.getString("pltype");
        });
    }

    private static List<String> numbersIn(RowMeta rowMeta, List<Measure> measures) {
        return measures.stream().map(Measure::getNumber).filter(t -> rowMeta.getFieldIndex(t, false) >= 0)
            .collect(Collectors.toList());
    }
}
