/* Stand-in for the host platform's AssistantField: a field referring to assistant data of one type. */
package kd.bos.metadata.entity.businessfield;

public class AssistantField extends BasedataField {

    private String asstTypeId;

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
