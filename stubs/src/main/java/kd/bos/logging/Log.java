// Stand-in for the host platform's logger: only the members this project calls.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(String message, Throwable t);
}
