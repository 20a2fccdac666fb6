/* Stand-in for the host platform's EntityMetadataProvider: resolves designer entity ids. */
package kd.bos.entity;

import kd.bos.metadata.dao.MetadataDao;

public class EntityMetadataProvider {

    public String getEntityNumberById(String entityId) {
        return MetadataDao.getNumberById(entityId);
    }
}
