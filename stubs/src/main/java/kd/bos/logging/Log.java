/* Stand-in for the host platform's Log: warn and error go to stderr; info and debug are quiet. */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String msg) { }
    public void debug(String msg, Object... args) { }
    public void info(String msg) { }
    public void info(String msg, Object... args) { }
    public void info(String msg, Throwable t) { }

    public void warn(String msg) { print("WARN", msg, null); }
    public void warn(String msg, Throwable t) { print("WARN", msg, t); }
    public void warn(Throwable t) { print("WARN", String.valueOf(t), t); }
    public void error(String msg) { print("ERROR", msg, null); }
    public void error(String msg, Throwable t) { print("ERROR", msg, t); }
    public void error(Throwable t) { print("ERROR", String.valueOf(t), t); }
    public void error(String msg, Object... args) {
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        print("ERROR", msg, t);
    }

    private void print(String level, String msg, Throwable t) {
        System.err.println(level + " " + name + " - " + msg + (t == null ? "" : " : " + t));
    }
}
