/*
 * The end node of a task flow: it closes the flow instance.
 */
package kd.fi.pa.arrange.task;

import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;

public class EndTaskExecutor extends AbstractTaskExecutor {

    public EndTaskExecutor(ProcessInstance instance, ProcessNode processNode) {
        this.instance = instance;
        this.processNode = processNode;
    }

    @Override
    protected void execute() {
        instance.close();
    }
}
