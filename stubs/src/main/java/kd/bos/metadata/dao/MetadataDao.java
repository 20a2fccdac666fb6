/* Stand-in for the host platform's MetadataDao: designer metadata ids over the entity registry. */
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * Every known entity number gets one id per category on first request. Runtime metadata read by
 * id is made once and kept, so items added to it are seen by later readers.
 */
public class MetadataDao {

    private static final Map<String, String> IDS = new HashMap<>();
    private static final Map<String, String> NUMBERS = new HashMap<>();
    private static final Map<String, Object> METAS = new HashMap<>();

    public static synchronized String getIdByNumber(String number, MetaCategory category) {
        String key = category + ":" + number;
        String id = IDS.get(key);
        if (id == null) {
            // fails for a number the entity registry does not know
            EntityMetadataCache.getDataEntityType(number);
            id = Uuid8.generateShortUuid();
            IDS.put(key, id);
            NUMBERS.put(id, number);
        }
        return id;
    }

    public static synchronized String getNumberById(String id) {
        return NUMBERS.get(id);
    }

    public static synchronized Object readRuntimeMeta(String id, MetaCategory category) {
        String number = NUMBERS.get(id);
        if (number == null) {
            throw new IllegalArgumentException("No metadata with id " + id);
        }
        Object meta = METAS.get(id);
        if (meta == null) {
            if (category == MetaCategory.Form) {
                String entityId = getIdByNumber(number, MetaCategory.Entity);
                meta = new FormMetadata(id, entityId, (EntityMetadata) readRuntimeMeta(entityId, MetaCategory.Entity));
            } else {
                meta = new EntityMetadata(id, number);
            }
            METAS.put(id, meta);
        }
        return meta;
    }
}
