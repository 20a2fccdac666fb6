/* Stand-in for the host platform's BasedataProp: a reference to an object of another entity
   (baseEntityId = that entity's number); its value is the object, its "<name>_id" the id. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;
    private IDataEntityType complexType;
    private IDataEntityProperty refIdProp;
    private String refIdPropName;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public void setComplexType(IDataEntityType complexType) { this.complexType = complexType; }
    public String getRefIdPropName() { return refIdPropName != null ? refIdPropName : getName() + "_id"; }
    public void setRefIdPropName(String refIdPropName) { this.refIdPropName = refIdPropName; }
    public void setRefIdProp(IDataEntityProperty refIdProp) { this.refIdProp = refIdProp; }

    /** The referenced entity's type, looked up by baseEntityId when not set. */
    public IDataEntityType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = kd.bos.entity.EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    public IDataEntityProperty getRefIdProp() {
        if (refIdProp == null) {
            LongProp p = new LongProp();
            p.setName(getRefIdPropName());
            p.setAlias(getAlias());
            p.setParent(getParent());
            refIdProp = p;
        }
        return refIdProp;
    }

    @Override
    public Class<?> getPropertyType() {
        return kd.bos.dataentity.entity.DynamicObject.class;
    }
}
