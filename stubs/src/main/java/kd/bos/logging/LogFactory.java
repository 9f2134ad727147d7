// Stand-in for the host platform's logger factory: only the members this project calls.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Loggers over java.util.logging; "{}" placeholders are filled in order. */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        // info is logged at Level.FINE, below the INFO level that java.util.logging's default
        // console handler prints, so these messages stay hidden by default rather than showing as
        // info.
        return new Log() {
            public void info(String message) {
                logger.log(Level.FINE, message);
            }

            public void info(String format, Object... args) {
                logger.log(Level.FINE, fill(format, args));
            }

            public void error(String message) {
                logger.log(Level.SEVERE, message);
            }

            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }
        };
    }

    static String fill(String format, Object... args) {
        if (format == null || args == null) {
            return format;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
