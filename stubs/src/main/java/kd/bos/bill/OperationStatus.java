/* Stand-in for the host platform's OperationStatus: the status a bill form opens in. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW
}
