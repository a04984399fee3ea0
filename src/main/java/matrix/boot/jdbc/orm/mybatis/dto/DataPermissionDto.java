package matrix.boot.jdbc.orm.mybatis.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import matrix.boot.jdbc.orm.mybatis.enums.DataPermissionOperateEnum;

/**
 * 一个数据权限条件：列 操作 值
 */
@Data
@Accessors(chain = true)
public class DataPermissionDto {
    /**
     * 列，可带表名：table.column
     */
    private String column;
    /**
     * 操作
     */
    private DataPermissionOperateEnum operate;
    /**
     * 值；IN与BETWEEN为List
     */
    private Object value;
}
