/* Stand-in for the host platform's BigIntProp: a plain property holder (big integer value). */
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }
}
