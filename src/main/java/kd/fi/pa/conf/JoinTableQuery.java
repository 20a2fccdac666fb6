package kd.fi.pa.conf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/**
 * The query of one source bill of a fetch function, built from a row of its filter entry: the
 * bill's entity number (column bill.id), its filter scheme as FilterCondition JSON (column
 * filter_tag, may be blank), and the filters added by code, such as the period scope.
 */
public class JoinTableQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String billEntityNumber;
    private final String filterJson;
    private final List<QFilter> cusParams = new ArrayList<>();

    public JoinTableQuery(String[] rowMeta, Object[] data) {
        List<String> names = Arrays.asList(rowMeta);
        this.billEntityNumber = String.valueOf(data[names.indexOf("bill.id")]);
        int filterIndex = names.indexOf("filter_tag");
        this.filterJson = filterIndex < 0 || data[filterIndex] == null ? null : data[filterIndex].toString();
    }

    public String getBillEntityNumber() {
        return billEntityNumber;
    }

    public void addCusParams(List<QFilter> qFilters) {
        cusParams.addAll(qFilters);
    }

    /**
     * The filter scheme's filter, if any, followed by the added filters.
     */
    public QFilter[] buildQFilters() {
        List<QFilter> filters = new ArrayList<>(cusParams.size() + 1);
        if (StringUtils.isNotBlank(filterJson)) {
            FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(billEntityNumber), condition);
            builder.buildFilter(false);
            if (builder.getQFilter() != null) {
                filters.add(builder.getQFilter());
            }
        }
        filters.addAll(cusParams);
        return filters.toArray(new QFilter[0]);
    }
}
