/*
 * Loads the current user's pa_dimmemperm rows for one analysis system and a set of dimensions, and
 * folds them into one SchemaDimMemPermission keyed by dimension number. Each row may raise the
 * all-members flag, and each of its member rows adds its value to either the in set or the not-in
 * set, according to permtype.
 */
package kd.fi.pa.utils;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dto.perm.DimMemPermission;
import kd.fi.pa.dto.perm.SchemaDimMemPermission;

/**
 * Dimension member permissions of the current user in an analysis system. They are kept in
 * pa_dimmemperm: one row per system, user and dimension, with an all-members flag and member
 * values allowed (permtype 1) or denied (permtype 2).
 */
public class PermissionUtil {

    /**
     * Any other permtype, including 2, blank or null, puts the member into the denied set.
     */
    private static final String PERM_ALLOWED = "1";

    public static SchemaDimMemPermission getDimPermission(Long systemId, Set<?> dimensionIds) {
        SchemaDimMemPermission result = new SchemaDimMemPermission();
        // With no system or no dimensions, the fresh result is returned as built, and nothing is
        // queried.
        if (systemId == null || dimensionIds == null || dimensionIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("analysissystem", "=", systemId);
        filter.and(new QFilter("user", "=", RequestContext.get().getCurrUserId()));
        filter.and(new QFilter("dimension", "in", dimensionIds));
        DynamicObject[] rows = BusinessDataServiceHelper.load("pa_dimmemperm",
            "id, dimension, allmember, entryentity.membervalue, entryentity.permtype", filter.toArray());
        for (DynamicObject row : rows) {
            String number = row.getDynamicObject("dimension").getString("number");
            // Several rows with the same dimension number merge into one permission object, and
            // the all flag is only ever raised, never cleared.
            DimMemPermission permission = result.getPermissions().computeIfAbsent(number, k -> new DimMemPermission());
            if (row.getBoolean("allmember")) {
                permission.setAll(Boolean.TRUE);
            }
            for (DynamicObject member : row.getDynamicObjectCollection("entryentity")) {
                Set<Object> target = PERM_ALLOWED.equals(member.getString("permtype")) ? permission.getIn() : permission.getNotIn();
                // Values are read as text, so the sets hold strings whatever the key type of the
                // dimension.
                target.add(member.getString("membervalue"));
            }
            // This runs only when at least one row matched; with none, undefine keeps the value
            // the new object starts with.
            result.setUndefine(Boolean.FALSE);
        }
        return result;
    }
}
