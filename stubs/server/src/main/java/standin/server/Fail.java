// Stand-in server (stubs/server): an app-server error, answered as the envelope {code, msg[, result]} with the code RceErrorCode names.
package standin.server;

public class Fail extends RuntimeException {
    final int code;
    final Object result;

    public Fail(int code, String msg) {
        this(code, msg, null);
    }

    public Fail(int code, String msg, Object result) {
        super(msg);
        this.code = code;
        this.result = result;
    }
}
