package kd.fi.pa.dto.perm;

import java.util.HashMap;
import java.util.Map;

/**
 * Dimension member permissions of an analysis system, by dimension number. Undefined when the
 * system sets none for the dimensions asked about: then every member may be used.
 */
public class SchemaDimMemPermission {

    private Boolean undefine = Boolean.TRUE;
    private final Map<String, DimMemPermission> permissions = new HashMap<>();

    public Boolean getUndefine() {
        return undefine;
    }

    public void setUndefine(Boolean undefine) {
        this.undefine = undefine;
    }

    public Map<String, DimMemPermission> getPermissions() {
        return permissions;
    }
}
