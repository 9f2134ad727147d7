// Stand-in for the host platform's business exception: only the members this project calls.
package kd.bos.exception;

/** A business rule refused the action; the runtime shows its message to the user. */
public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
