package matrix.boot.jdbc.orm.mybatis.provider;

import java.util.List;

import matrix.boot.jdbc.orm.mybatis.dto.DataPermissionDto;

/**
 * 提供数据权限功能的抽象类
 **/
public abstract class DataPermissionProvider {

    /**
     * 根据字段获取数据权限
     *
     * @param fields 字段列表
     * @return 数据权限列表
     */
    public abstract List<List<DataPermissionDto>> getDataPermission(List<String> fields);

    /**
     * 是否允许查询所有权限的开关 默认不允许
     *
     * @return 是否允许查询所有权限
     */
    public boolean allowQueryAll() {
        // Subclasses must override this to return true; otherwise no query-all permission is
        // granted.
        return false;
    }

}
