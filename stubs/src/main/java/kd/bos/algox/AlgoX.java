/* Stand-in for the host platform's AlgoX: the entry point that opens dataflow job sessions. */
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name, String id) {
        return new JobSession(name, id);
    }
}
