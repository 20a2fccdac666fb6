package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * A date range with both ends inclusive; a null end leaves that side open.
 */
public class DateRangeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Date beginDate;
    private final Date endDate;

    public DateRangeDTO(Date beginDate, Date endDate) {
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
