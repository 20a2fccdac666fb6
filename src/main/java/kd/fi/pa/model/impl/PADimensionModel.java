package kd.fi.pa.model.impl;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * What a dimension's value entity tells about its values.
 */
public class PADimensionModel {

    private PADimensionModel() {
    }

    /**
     * True when the entity's primary key is text, so dimension values of it are strings, not long
     * ids.
     */
    public static boolean isStringPrimaryKeyType(String baseEntityId) {
        DynamicProperty pk = MetadataServiceHelper.getDataEntityType(baseEntityId).getPrimaryKey();
        return pk != null && pk.getPropertyType() == String.class;
    }
}
