/* Stand-in for the host platform's IDataEntityType: a named type holding properties. */
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType {
    String getName();

    String getAlias();

    List<? extends IDataEntityProperty> getProperties();
}
