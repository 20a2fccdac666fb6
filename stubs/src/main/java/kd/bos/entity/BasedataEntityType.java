/* Stand-in for the host platform's BasedataEntityType: the type of a basedata entity. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private int masteridType;

    public BasedataEntityType(String name) {
        super(name);
    }

    public int getMasteridType() {
        return masteridType;
    }

    public void setMasteridType(int masteridType) {
        this.masteridType = masteridType;
    }
}
