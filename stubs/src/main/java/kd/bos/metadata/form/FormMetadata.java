/* Stand-in for the host platform's FormMetadata: a form and the entity it edits. */
package kd.bos.metadata.form;

import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata {

    private final String id;
    private final String entityId;
    private final EntityMetadata entityMetadata;

    public FormMetadata(String id, String entityId, EntityMetadata entityMetadata) {
        this.id = id;
        this.entityId = entityId;
        this.entityMetadata = entityMetadata;
    }

    public String getEntityId() {
        return entityId;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }
}
