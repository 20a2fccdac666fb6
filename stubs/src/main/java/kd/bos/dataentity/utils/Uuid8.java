/* Stand-in for the host platform's Uuid8: short random identifiers. */
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {
    public static String generateShortUuid() {
        UUID u = UUID.randomUUID();
        return Long.toString(u.getMostSignificantBits() & Long.MAX_VALUE, 36)
                + Long.toString(u.getLeastSignificantBits() & 0xFFFFFFL, 36);
    }
}
