package kd.fi.pa.conf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The join relation of a fetch function, kept as its entry rows: rowMeta names the columns
 * (leftbill.id, leftfieldv, rightbill.id, rightfieldv) and each row of datas holds one join
 * condition, read by the column's position.
 */
public class JoinTableRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String[] rowMeta = new String[0];
    private List<Object[]> datas = new ArrayList<>();

    public String[] getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(String[] rowMeta) {
        this.rowMeta = rowMeta;
    }

    public List<Object[]> getDatas() {
        return datas;
    }

    public void setDatas(List<Object[]> datas) {
        this.datas = datas;
    }

    /**
     * One condition per row, in row order.
     */
    public List<JoinTableOnLeftToRight> buildJoinTableOnLeftToRight() {
        List<String> names = Arrays.asList(rowMeta);
        int leftBill = names.indexOf("leftbill.id");
        int leftField = names.indexOf("leftfieldv");
        int rightBill = names.indexOf("rightbill.id");
        int rightField = names.indexOf("rightfieldv");
        List<JoinTableOnLeftToRight> result = new ArrayList<>(datas.size());
        for (Object[] row : datas) {
            result.add(new JoinTableOnLeftToRight(String.valueOf(row[leftBill]), String.valueOf(row[leftField]),
                    String.valueOf(row[rightBill]), String.valueOf(row[rightField])));
        }
        return result;
    }
}
