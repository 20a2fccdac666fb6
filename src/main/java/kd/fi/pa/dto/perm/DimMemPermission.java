package kd.fi.pa.dto.perm;

import java.util.HashSet;
import java.util.Set;

/**
 * The members of one dimension a user may use: all of them, or those in the allow set and not in
 * the deny set (an empty allow set allows every member).
 */
public class DimMemPermission {

    private Boolean all = Boolean.FALSE;
    private final Set<Object> in = new HashSet<>();
    private final Set<Object> notIn = new HashSet<>();

    public Boolean getAll() {
        return all;
    }

    public void setAll(Boolean all) {
        this.all = all;
    }

    public Set<Object> getIn() {
        return in;
    }

    public Set<Object> getNotIn() {
        return notIn;
    }
}
