/* Stand-in for the host platform's BasedataField: a field referring to a base-data entity. */
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * Display property, business flag, base entity number and view-detail are only stored in this
 * stub; it offers no getter for them.
 */
public class BasedataField extends Field<BasedataProp> {

    private String displayProp;
    private boolean bizBasedata;
    private String baseEntityNumber;
    private String baseEntityId;
    private Boolean viewDetail;
    private final List<RefProp> refProps = new ArrayList<>();

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setBizBasedata(boolean bizBasedata) {
        this.bizBasedata = bizBasedata;
    }

    public void setBaseEntityNumber(String baseEntityNumber) {
        this.baseEntityNumber = baseEntityNumber;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setViewDetail(Boolean viewDetail) {
        this.viewDetail = viewDetail;
    }

    public List<RefProp> getRefProps() {
        return refProps;
    }
}
