/* Stand-in for the host platform's ValueMapItem: one value/name item of a combo property. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private String value;
    private LocaleString name;

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public LocaleString getName() { return name; }
}
