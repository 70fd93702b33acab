// Stand-in of the host platform (kd.bos): logger.
package kd.bos.logging;

/**
 * 日志；消息中的 {} 依次由参数替换。
 */
public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void debug(String message, Object... args);
}
