// Stand-in of the host platform (kd.bos): resource texts (returns the given text).
package kd.bos.dataentity.resource;

/**
 * 多语言资源。
 */
public class ResManager {

    private ResManager() {
    }

    /**
     * 返回原文本，args 依次替换 {0}、{1} 等占位符。
     */
    public static String loadKDString(String text, String id, String project, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
