package kd.fi.pa.dynamicEntry.dto;

/**
 * The entry grid to build: its control id, its key, the id of the control that holds it (null
 * for none). Its field keys are the lower-case numbers of the model's dimensions and measures.
 */
public class GenerateDynamicEntryDTO {

    private final String entryEntityId;
    private final String entryEntityKey;
    private final String parentId;

    public GenerateDynamicEntryDTO(String entryEntityId, String entryEntityKey, String parentId) {
        this.entryEntityId = entryEntityId;
        this.entryEntityKey = entryEntityKey;
        this.parentId = parentId;
    }

    public String getEntryEntityId() {
        return entryEntityId;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public String getParentId() {
        return parentId;
    }

    public String convertToFieldKey(String number) {
        return number.toLowerCase();
    }
}
