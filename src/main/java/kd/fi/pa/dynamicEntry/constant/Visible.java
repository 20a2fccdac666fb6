package kd.fi.pa.dynamicEntry.constant;

/**
 * Visibility settings of a control: the statuses it shows in, comma separated. A control with no
 * setting shows always.
 */
public class Visible {

    /** Shown in no status. */
    public static String INVISIBLE() {
        return "";
    }
}
