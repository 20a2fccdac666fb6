/*
 * Bill numbers for new records. The caller proposes a number (for a period share-factor bill, "PF"
 * and a timestamp); it is kept unless this run already handed it out for the same entity, in which
 * case "-2", "-3", ... is appended until it is new. Bills made in one loop within one millisecond
 * thus still get distinct numbers. With no proposal the entity number and the record id are used.
 */
package kd.fi.pa.arrange.helper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleHelper {

    private static final ConcurrentHashMap<String, Set<String>> ISSUED = new ConcurrentHashMap<>();

    private CodeRuleHelper() {
    }

    /**
     * @param entityNumber  entity the number is for
     * @param dataEntity    the new record, its id already set
     * @param orgId         organisation of the code rule; numbers here do not depend on it
     * @param defaultNumber proposed number
     * @return a number not handed out before for this entity in this run
     */
    public static String generateNumber(String entityNumber, DynamicObject dataEntity, String orgId,
                                        String defaultNumber) {
        String base = defaultNumber == null || defaultNumber.isEmpty()
                ? entityNumber + "-" + dataEntity.getPkValue() : defaultNumber;
        Set<String> issued = ISSUED.computeIfAbsent(entityNumber, k -> new HashSet<>());
        synchronized (issued) {
            String number = base;
            for (int n = 2; !issued.add(number); n++) {
                number = base + "-" + n;
            }
            return number;
        }
    }
}
