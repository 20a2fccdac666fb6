package kd.fi.pa.dynamicEntry.constant;

/**
 * Settings of one dynamic entry column: must input, visibility and lock settings of its control,
 * decimal scale, and whether the column is left out of storage.
 */
public class FieldConfiguration {

    private boolean mustIntput;
    private String visibleConfig;
    private String lockConfig;
    private int scale;
    private boolean dbIgnore;

    public static FieldConfiguration builder() {
        return new FieldConfiguration();
    }

    public FieldConfiguration build() {
        return this;
    }

    public boolean isMustIntput() {
        return mustIntput;
    }

    public FieldConfiguration setMustIntput(boolean mustIntput) {
        this.mustIntput = mustIntput;
        return this;
    }

    public String getVisibleConfig() {
        return visibleConfig;
    }

    public FieldConfiguration setVisibleConfig(String visibleConfig) {
        this.visibleConfig = visibleConfig;
        return this;
    }

    public String getLockConfig() {
        return lockConfig;
    }

    public int getScale() {
        return scale;
    }

    public FieldConfiguration setScale(int scale) {
        this.scale = scale;
        return this;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }
}
