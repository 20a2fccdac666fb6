/*
 * Outcome of one organisation's period open or close task: the organisation id on success, and a
 * description of why it failed otherwise.
 */
package kd.fi.pa.period;

public class CheckResult {

    private Object ID;
    private boolean success;
    private String description;

    public Object getID() {
        return ID;
    }

    public void setID(Object ID) {
        this.ID = ID;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "CheckResult{ID=" + ID + ", success=" + success + ", description=" + description + "}";
    }
}
