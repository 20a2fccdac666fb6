/* Stand-in for the host platform's LongProp: a plain property holder (long value). */
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {
    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }
}
