/* Stand-in for the host platform's EntityMetadata: an entity's designer items. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {

    private final String id;
    private final String key;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
