/* Stand-in for the host platform's DB: SQL on one embedded in-memory H2 database per JVM.
   Inside TX.requiresNew() the statements use that transaction's connection; otherwise each call
   runs on a connection of its own and commits. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;

/**
 * Every statement goes through withConnection: inside a TX it runs on that transaction's
 * connection and leaves commit or rollback to the handle, while on its own connection a failure
 * rolls back. Checked failures become KDBizException. Both id methods draw from one JVM-wide
 * counter, so ids are unique across all tables, the first being 10^18 + 1. executeBatch binds
 * every row into one statement and runs them as a single batch.
 */
public class DB {
    private static final String URL = "jdbc:h2:mem:kdstandin;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    private static final AtomicLong SEQ = new AtomicLong(1_000_000_000_000_000L);

    /** A work unit on a JDBC connection. */
    public interface ConnectionWork<T> {
        T run(Connection c) throws Exception;
    }

    public static long genLongId(String table) {
        return SEQ.incrementAndGet();
    }

    public static long genGlobalLongId() {
        return SEQ.incrementAndGet();
    }

    public static Connection newConnection() throws SQLException {
        return DriverManager.getConnection(URL, "sa", "");
    }

    /** Stand-in only: runs work on the current transaction's connection, or on a new one that commits. */
    public static <T> T withConnection(ConnectionWork<T> work) {
        Connection tx = TX.currentConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = newConnection()) {
                c.setAutoCommit(false);
                try {
                    T result = work.run(c);
                    c.commit();
                    return result;
                } catch (Exception e) {
                    c.rollback();
                    throw e;
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e, new kd.bos.exception.ErrorCode("db", String.valueOf(e.getMessage())));
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    /** Binds parameters: dates as timestamps, booleans as '1'/'0', characters as text. */
    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toSql(params[i]));
        }
    }

    public static Object toSql(Object v) {
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }
}
