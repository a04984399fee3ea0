package matrix.boot.common.utils;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * null or "" counts as empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean notEmpty(String value) {
        return !isEmpty(value);
    }
}
