/*
 * Adds each written row's value to the rule detail sum of one execution log record by running a
 * parameterized SQL update on the fias route; open and close hold no resources, so every row is
 * its own update.
 */
package kd.fi.pa.algox;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class RuleDetailCountOutput implements CustomizedOutput {
    private static final long serialVersionUID = 7310969262571491737L;

    private final RowMeta rowMeta;
    private final String sql;

    public RuleDetailCountOutput (RowMeta rowMeta, Long executionLogId) {
        this.rowMeta = rowMeta;
        this.sql = "update t_pa_executionlog set fruledetailsum=fruledetailsum + ? where fid = " + executionLogId;
    }

    @Override
    public void open() {}

    @Override
    public void write(Object [] row) {
        // The row array is passed as the statement's parameters, so it must hold exactly one value
        // for the single placeholder; a row of 3 adds 3 to fruledetailsum.
        DB.update(DBRoute.of("fias"), this.sql, row);
    }

    @Override
    public void close() {}


    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean isSingleParallel() {
        return false;
    }
}
