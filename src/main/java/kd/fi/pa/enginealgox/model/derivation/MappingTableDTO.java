package kd.fi.pa.enginealgox.model.derivation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.engine.model.DerivationRule;

/**
 * 映射表的单配置: the rule's mapping table (pa_mappingtable) with its source and target dimensions
 * and its rows, as a map from a source dimension value to the target dimension value (both as
 * text; a later row with the same source value wins).
 */
public class MappingTableDTO extends MappingRelationDTO {

    private static final long serialVersionUID = 4417326095182237784L;

    public MappingTableDTO(DerivationRule derivationRule) {
        this(BusinessDataServiceHelper.loadSingleFromCache(derivationRule.getMappingTable().getPkValue(),
            "pa_mappingtable"));
    }

    private MappingTableDTO(DynamicObject table) {
        super(table.getDynamicObject("sourcedim"), table.getDynamicObject("targetdim"),
            table.getDynamicObjectCollection("entryentity"));
    }
}
