package kd.fi.pa.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * Holds a row meta and makes rows of it: wrapping a row, or converting a row of another meta
 * into this one field by field.
 */
public class PARowMetaBuilder implements Serializable {

    private static final long serialVersionUID = -2481203716690328201L;

    private RowMeta rowMeta;

    public PARowMetaBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /**
     * Appends the fields the row meta lacks; a field it already has by name is kept as it is.
     */
    public PARowMetaBuilder addFields(Field... fields) {
        List<Field> all = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        for (Field field : fields) {
            if (rowMeta.getFieldIndex(field.getName(), false) < 0) {
                all.add(field);
            }
        }
        this.rowMeta = new RowMeta(all.toArray(new Field[0]));
        return this;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public PARowXProcessor create(RowX rowX) {
        return new PARowXProcessor(rowMeta, rowX);
    }

    /**
     * A new row of this meta holding the source's values of the fields both metas have by name;
     * the other fields are null.
     */
    public PARowXProcessor createConversion(PARowXProcessor source) {
        RowX rowX = new RowX(rowMeta.getFieldCount());
        String[] names = rowMeta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            rowX.set(i, source.getValue(names[i]));
        }
        return new PARowXProcessor(rowMeta, rowX);
    }
}
