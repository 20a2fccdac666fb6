/* Stand-in for the host platform's AssistantProp: a reference to an assistant-data object. */
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private String asstTypeId;

    public String getAsstTypeId() { return asstTypeId; }
    public void setAsstTypeId(String asstTypeId) { this.asstTypeId = asstTypeId; }
}
