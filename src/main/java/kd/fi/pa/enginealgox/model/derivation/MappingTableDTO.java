package kd.fi.pa.enginealgox.model.derivation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.engine.model.DerivationRule;

/**
 * 映射表的单配置: the rule's mapping table (pa_mappingtable) with its source and target dimensions
 * and its rows, as a map from a source dimension value to the target dimension value (both as
 * text; a later row with the same source value wins).
 */
public class MappingTableDTO implements Serializable {

    private static final long serialVersionUID = 4417326095182237784L;

    private final String sourceDimNumber;

    private final String targetDimNumber;

    private final Map<String, String> valueMap = new HashMap<>(16);

    public MappingTableDTO(DerivationRule derivationRule) {
        DynamicObject table =
            BusinessDataServiceHelper.loadSingleFromCache(derivationRule.getMappingTable().getPkValue(), "pa_mappingtable");
        this.sourceDimNumber = table.getDynamicObject("sourcedim").getString("number");
        this.targetDimNumber = table.getDynamicObject("targetdim").getString("number");
        for (DynamicObject row : table.getDynamicObjectCollection("entryentity")) {
            valueMap.put(row.getString("sourcevalue"), row.getString("targetvalue"));
        }
    }

    public String getSourceDimNumber() {
        return sourceDimNumber;
    }

    public String getTargetDimNumber() {
        return targetDimNumber;
    }

    public Map<String, String> getValueMap() {
        return valueMap;
    }
}
