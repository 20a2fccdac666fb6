/*
 * The functionfetch operation of pa_sharefactor: fills each factor's values from its fetch
 * function for the period the option names. A fixed factor's values replace its own value entry;
 * a period factor's values go to a new, audited pa_sharefactor_period bill, which the factor's
 * period entry row of that period then points to.
 */
package kd.fi.pa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.helper.ShareFactorHelper;
import kd.fi.pa.shareFactor.ShareFactorConvertor;

/**
 * The work is done in beginOperationTransaction, so each save below runs inside the operation's
 * transaction.
 */
public class ShareFactorFunctionFetchOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Long.parseLong throws on a missing or non-numeric periodId, which fails the operation
        // before any factor is touched.
        long periodId = Long.parseLong(getOption().getVariableValue("periodId"));
        // The period is loaded once and shared by every factor: it goes into each new period bill
        // and each period entry row.
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        for (DynamicObject factor : e.getDataEntities()) {
            String functionTag = factor.getString("functiontag");
            // A factor without a function tag stops the loop; factors before it in the array have
            // already been saved, and later ones are not reached.
            if (StringUtils.isBlank(functionTag)) {
                throw new KDBizException(ResManager.loadKDString("分摊因子%s未设置取数函数。",
                        "ShareFactorFunctionFetchOp_0", "fi-pa-business", factor.getString("number")));
            }
            String factorType = factor.getString("factortype");
            DynamicObjectCollection values = ShareFactorHelper.buildFactorFromFunction(factor, functionTag, factorType, periodId);
            // Every type other than PERIOD, null included, has its values replaced in its own
            // entry.
            if (!ShareFactorTypeEnum.PERIOD.getCode().equals(factorType)) {
                copy(values, factor.getDynamicObjectCollection("share_factor_entry"));
                SaveServiceHelper.save(factor);
                continue;
            }
            // The convertor builds a new bill for this factor and period; copy then overwrites
            // that bill's value entry with the fetched values.
            DynamicObject bill = ShareFactorConvertor.convertDynamicObject(factor, period);
            copy(values, bill.getDynamicObjectCollection("share_factor_entry"));
            SaveServiceHelper.save(bill);
            DynamicObjectCollection periodEntry = factor.getDynamicObjectCollection("shareperiodentry");
            // The row already pointing at this period is reused, so fetching the same period again
            // updates that row rather than adding a second; otherwise a new row is added.
            DynamicObject row = periodEntry.stream().filter(r -> r.getLong("shareperiodperiod_id") == periodId)
                    .findFirst().orElseGet(periodEntry::addNew);
            row.set("shareperiodperiod", period);
            row.set("shareperiodstatus", "C");
            // The row points to the bill saved just above, so the bill is saved before the factor
            // that refers to it.
            row.set("shareperiodid", bill.getPkValue());
            SaveServiceHelper.save(factor);
        }
    }

    /**
     * The target entry is cleared first, so its old rows are dropped; an empty values collection
     * leaves it empty. Only value, value_pks_tag and dimensionjson_tag are copied.
     */
    private static void copy(DynamicObjectCollection values, DynamicObjectCollection entry) {
        entry.clear();
        for (DynamicObject value : values) {
            DynamicObject row = entry.addNew();
            row.set("value", value.get("value"));
            row.set("value_pks_tag", value.get("value_pks_tag"));
            row.set("dimensionjson_tag", value.get("dimensionjson_tag"));
        }
    }
}
