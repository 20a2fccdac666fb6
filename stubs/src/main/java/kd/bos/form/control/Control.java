/* Stand-in for the host platform's Control: a runtime control of a form, found by its key. */
package kd.bos.form.control;

public class Control {

    private String key;

    public String getKey() {
        return key;
    }
}
