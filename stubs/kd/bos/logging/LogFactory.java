// Stand-in of the host platform (kd.bos): logger factory writing to System.err.
package kd.bos.logging;

/**
 * 日志工厂：输出 "LEVEL class - message" 到 System.err。
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StdErrLog(clazz.getName());
    }

    private static class StdErrLog implements Log {

        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message, Object... args) {
            write("INFO", message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            write("WARN", message, args);
        }

        @Override
        public void error(String message, Object... args) {
            write("ERROR", message, args);
        }

        @Override
        public void debug(String message, Object... args) {
            write("DEBUG", message, args);
        }

        private void write(String level, String message, Object... args) {
            StringBuilder text = new StringBuilder(String.valueOf(message));
            Throwable error = null;
            if (args != null) {
                for (Object arg : args) {
                    int index = text.indexOf("{}");
                    if (index >= 0) {
                        text.replace(index, index + 2, String.valueOf(arg));
                    } else if (arg instanceof Throwable) {
                        error = (Throwable) arg;
                    }
                }
            }
            System.err.println(level + " " + name + " - " + text);
            if (error != null) {
                error.printStackTrace(System.err);
            }
        }
    }
}
