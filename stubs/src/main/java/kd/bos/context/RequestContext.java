/* Stand-in for the host platform's RequestContext: the current user. One
   context for the whole JVM (tasks on other threads see the same user); set it with
   RequestContext.get().setCurrUserId(id). */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private volatile long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() { return currUserId; }
    public void setCurrUserId(long currUserId) { this.currUserId = currUserId; }
}
