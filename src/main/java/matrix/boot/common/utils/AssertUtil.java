package matrix.boot.common.utils;

import matrix.boot.common.exception.ServiceException;

/**
 * 断言工具
 */
public class AssertUtil {

    /**
     * Fails with a ServiceException naming the tip (for example a property to set) when the value
     * is null.
     */
    public static void notNullTip(Object value, String tip) {
        if (value == null) {
            throw new ServiceException(tip + " must not be null", null);
        }
    }
}
