/*
 * Operations a data-permission condition can apply; the IN and BETWEEN kinds take a list as value.
 */
package matrix.boot.jdbc.orm.mybatis.enums;

/**
 * 数据权限条件的操作
 */
public enum DataPermissionOperateEnum {
    EQUAL,
    NOT_EQUAL,
    IS_NULL,
    NOT_NULL,
    LIKE,
    NOT_LIKE,
    IN,
    NOT_IN,
    BETWEEN,
    NOT_BETWEEN
}
