/* Stand-in for the host platform's BaseDataServiceHelper: which rows of a base data entity an
   organisation may use: those it created (createorg) and those assigned to it (useorg). */
package kd.bos.servicehelper.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    /** An "id in" filter whose value is the Set of the ids the organisation may use. */
    public static QFilter getBaseDataIdInFilter(String entity, Long orgId) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id,createorg,useorg", null)) {
            boolean assigned = row.getDynamicObjectCollection("useorg").stream()
                    .anyMatch(t -> orgId.equals(t.getLong("fbasedataid_id")));
            if (assigned || orgId.equals(row.getLong("createorg_id"))) {
                ids.add(row.getLong("id"));
            }
        }
        return new QFilter("id", "in", ids);
    }
}
