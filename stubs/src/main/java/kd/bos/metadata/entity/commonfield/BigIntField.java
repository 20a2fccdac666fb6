/* Stand-in for the host platform's BigIntField: a long whole-number field. */
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends IntegerField {
}
