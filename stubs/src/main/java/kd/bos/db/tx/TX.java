/* Stand-in for the host platform's TX: per-thread transactions on the H2 database. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /** Opens a new transaction on a connection of its own; it lasts until the handle is closed. */
    public static TXHandle requiresNew() {
        try {
            Connection c = DB.newConnection();
            c.setAutoCommit(false);
            TXHandle h = new TXHandle(c);
            STACK.get().push(h);
            return h;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stand-in only: the connection of the innermost open transaction of this thread, or null. */
    public static Connection currentConnection() {
        TXHandle h = STACK.get().peek();
        return h == null ? null : h.getConnection();
    }

    static void pop(TXHandle h) {
        STACK.get().remove(h);
    }
}
