/* Stand-in for the host platform's Log: warn and error go to stderr; info is quiet. */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) { }
    public void info(String msg, Object... args) { }

    public void warn(String msg) { print("WARN", msg, null); }
    public void error(String msg) { print("ERROR", msg, null); }
    public void error(String msg, Throwable t) { print("ERROR", msg, t); }
    public void error(Throwable t) { print("ERROR", String.valueOf(t), t); }

    private void print(String level, String msg, Throwable t) {
        System.err.println(level + " " + name + " - " + msg + (t == null ? "" : " : " + t));
    }
}
