/* Stand-in for the host platform's DispatchServiceHelper: calls a service of another application.
   Only the indicator calculation service answers here (FAFIndexCalculateService, another stand-in);
   any other service fails. */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        if ("FAFIndexCalculateService".equals(serviceName) && "commitComparisonCalculate".equals(methodName)) {
            return FAFIndexCalculateService.commitComparisonCalculate((Long) params[0],
                    (Map<Long, Object[]>) params[1], (Map<String, Object>) params[2]);
        }
        throw new KDBizException(String.format("No service %s.%s.%s.%s", cloudId, appId, serviceName, methodName));
    }
}
