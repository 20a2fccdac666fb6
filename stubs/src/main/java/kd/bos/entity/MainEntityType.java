/* Stand-in for the host platform's MainEntityType: the type of a stored entity, with the
   operation plug-ins its metadata names. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    private final Map<String, String> operations = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Operation key to plug-in class name, from the metadata's "operations". */
    public Map<String, String> getOperations() {
        return operations;
    }
}
