/*
 * Defines a single lookup contract that returns the data-permission entries for a given user id
 * string.
 */
package matrix.boot.jdbc.orm.mybatis.bean;

import java.util.List;

import matrix.boot.jdbc.orm.mybatis.dto.DataPermissionDto;

public interface DataPermissionBean {
    /**
     * 获取数据权限
     */
    List<DataPermissionDto> getDataPermission(String userId);
}
