/* Stand-in for the host platform's AssistantField: a field referring to assistant data of one type;
   its base entity is the assistant-data entity by default. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

public class AssistantField extends BasedataField {

    private String asstTypeId;

    public AssistantField() {
        setBaseEntityId(MetadataDao.getIdByNumber("bos_assistantdata_detail", MetaCategory.Entity));
    }

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
