package kd.fi.pa.enginealgox.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * The outputs that write a rule run's rows into an analysis model's data tables: detail rows and
 * summary rows are inserted; summary rows are updated, located by their id and the summary
 * sharding fields.
 */
public class AnalysisModelOutputBuilder {

    private static final DBRoute ROUTE = DBRoute.of("fias");

    private final AnalysisModelTable analysisModelTable;

    public AnalysisModelOutputBuilder(AnalysisModelTable analysisModelTable) {
        this.analysisModelTable = analysisModelTable;
    }

    public Output buildInsertDetailOutput(RowMeta rowMeta) {
        return new InsertOutput(rowMeta, EntityMetadataCache.getDataEntityType(analysisModelTable.buildDetailEntityNum()));
    }

    public Output buildInsertSummaryOutput(RowMeta rowMeta) {
        return new InsertOutput(rowMeta, EntityMetadataCache.getDataEntityType(analysisModelTable.buildSummaryEntityNum()));
    }

    /**
     * Sets the other fields of the row meta on the summary row with the same id and sharding field
     * values; a row that matches none changes nothing.
     */
    public Output buildUpdateSummaryOutput(RowMeta rowMeta) {
        Set<String> keys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        keys.add("id");
        keys.addAll(analysisModelTable.buildSummaryShardingFields());
        return new UpdateOutput(rowMeta, EntityMetadataCache.getDataEntityType(analysisModelTable.buildSummaryEntityNum()),
            keys);
    }

    private static String column(MainEntityType entityType, String field) {
        return entityType.getProperty(field).getAlias();
    }

    /** Runs one parameterized statement per row on the model's route. */
    private abstract static class SqlOutput implements CustomizedOutput {

        private static final long serialVersionUID = -2399185094587120611L;

        private final RowMeta rowMeta;

        protected String sql;

        SqlOutput(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        /** The statement's parameters for one row. */
        protected abstract Object[] params(Object[] row);

        @Override
        public void open() {}

        @Override
        public void write(Object[] row) {
            DB.update(ROUTE, sql, params(row));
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

    /** Inserts each row into the entity's table, one column per field of the row meta. */
    private static class InsertOutput extends SqlOutput {

        private static final long serialVersionUID = 4730126558121603419L;

        InsertOutput(RowMeta rowMeta, MainEntityType entityType) {
            super(rowMeta);
            List<String> columns = new ArrayList<>();
            List<String> marks = new ArrayList<>();
            for (String field : rowMeta.getFieldNames()) {
                columns.add(column(entityType, field));
                marks.add("?");
            }
            this.sql = "insert into " + entityType.getAlias() + " (" + String.join(",", columns) + ") values ("
                + String.join(",", marks) + ")";
        }

        @Override
        protected Object[] params(Object[] row) {
            return row;
        }
    }

    /** Updates the row located by the key fields with the values of the other fields. */
    private static class UpdateOutput extends SqlOutput {

        private static final long serialVersionUID = 6128795107345012377L;

        /** row indexes in the order of the statement's parameters: set fields, then key fields */
        private final int[] paramIndexes;

        UpdateOutput(RowMeta rowMeta, MainEntityType entityType, Set<String> keys) {
            super(rowMeta);
            List<String> sets = new ArrayList<>();
            List<String> wheres = new ArrayList<>();
            List<Integer> setIndexes = new ArrayList<>();
            List<Integer> whereIndexes = new ArrayList<>();
            String[] fields = rowMeta.getFieldNames();
            for (int i = 0; i < fields.length; i++) {
                boolean key = keys.contains(fields[i]);
                (key ? wheres : sets).add(column(entityType, fields[i]) + " = ?");
                (key ? whereIndexes : setIndexes).add(i);
            }
            this.sql = "update " + entityType.getAlias() + " set " + String.join(", ", sets) + " where "
                + String.join(" and ", wheres);
            setIndexes.addAll(whereIndexes);
            this.paramIndexes = setIndexes.stream().mapToInt(Integer::intValue).toArray();
        }

        @Override
        protected Object[] params(Object[] row) {
            Object[] params = new Object[paramIndexes.length];
            for (int i = 0; i < paramIndexes.length; i++) {
                params[i] = row[paramIndexes[i]];
            }
            return params;
        }
    }
}
