/*
 * Runs one open or close request and returns its per-organisation results.
 */
package kd.fi.pa.period;

import java.util.List;

public interface IPeriodCtrlExecutor {
    public List<CheckResult> execute() throws Exception;
}
