/* Stand-in for the host platform's TaskType: names the pool a task runs on. */
package kd.bos.ext.fi.thread;

public enum TaskType {
    FA_DEPRE_EDIT
}
