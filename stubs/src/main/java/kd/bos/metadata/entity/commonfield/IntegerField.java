/* Stand-in for the host platform's IntegerField: a whole-number field. */
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends DecimalField {
}
