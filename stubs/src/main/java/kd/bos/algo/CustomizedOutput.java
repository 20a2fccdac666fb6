/* Stand-in for the host platform's CustomizedOutput: an Output the caller implements itself. */
package kd.bos.algo;

public interface CustomizedOutput extends Output {
    boolean isSingleParallel();
}
