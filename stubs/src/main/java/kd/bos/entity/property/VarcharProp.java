/* Stand-in for the host platform's VarcharProp: a plain property holder (string id value). */
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {
    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }
}
