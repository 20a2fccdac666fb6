/* Stand-in for the host platform's DataType: the column types of a dataset. */
package kd.bos.algo;

public enum DataType {
    IntegerType("Integer"),
    LongType("Long"),
    BigDecimalType("BigDecimal"),
    StringType("String"),
    BooleanType("Boolean"),
    DateType("Date"),
    TimestampType("Timestamp");

    private final String name;

    DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Stand-in only: the type of a literal value. */
    public static DataType of(Object value) {
        if (value instanceof Integer) {
            return IntegerType;
        } else if (value instanceof Long) {
            return LongType;
        } else if (value instanceof Number) {
            return BigDecimalType;
        } else if (value instanceof Boolean) {
            return BooleanType;
        } else if (value instanceof java.util.Date) {
            return DateType;
        }
        return StringType;
    }
}
