/* Stand-in for the host platform's AbstractOperationServicePlugIn: the base of an operation
   plug-in; the operation hands it its option and calls beginOperationTransaction. */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Runs inside the operation's transaction; an exception fails the operation and rolls it back. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
