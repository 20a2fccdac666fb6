/*
 * Callable task type whose execute produces the per-organisation CheckResult.
 */
package kd.fi.pa.period;

import java.util.concurrent.Callable;

public interface IOperateTask<T> extends Callable<T> {
    CheckResult execute();
}
