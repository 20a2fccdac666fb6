/* Stand-in for the host platform's DateField: a date-only field. */
package kd.bos.metadata.entity.commonfield;

public class DateField extends DateTimeField {
}
