/* Stand-in for the host platform's OperationServiceHelper: runs an operation on stored objects.
   The plug-in is the class the entity's metadata names for the operation key; it runs in one new
   transaction on the objects loaded by their ids, and an exception it throws rolls the
   transaction back and becomes the result's message. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String plugIn = type.getOperations().get(operationKey);
        OperationResult result = new OperationResult();
        if (plugIn == null) {
            result.setMessage("No operation " + operationKey + " on " + entityNumber);
            return result;
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(plugIn)
                        .getDeclaredConstructor().newInstance();
                p.setOption(option);
                p.beginOperationTransaction(new BeginOperationTransactionArgs(
                        BusinessDataServiceHelper.load(pks, type)));
                result.setSuccess(true);
            } catch (Exception e) {
                tx.markRollback();
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }
}
