/* Stand-in for the host platform's ResManager: returns the given text, formatted with
   String.format when arguments follow. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
