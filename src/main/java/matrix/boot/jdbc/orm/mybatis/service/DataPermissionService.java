/*
 * Supplies condition groups for annotated mappers and raw condition strings by mapper id.
 * allowQueryAll defaults to false; overriding it to return true makes the interceptor apply
 * neither kind.
 */
package matrix.boot.jdbc.orm.mybatis.service;

import java.util.List;

import matrix.boot.jdbc.orm.mybatis.dto.DataPermissionDto;

/**
 * DataPermissionService
 */
public abstract class DataPermissionService {
    /**
     * 获取常规标准的数据权限查询条件，对标注@DataPermission接口sql生效<br>
     * 常规情况下走此方法即可
     */
    public abstract List<List<DataPermissionDto>> getNormalDataPermission(String[] authorities);

    /**
     * 获取指定类型的数据权限查询条件，对Mapper接口sql生效<br>
     * 定制情况下走此方法，否则返回空即可
     */
    public abstract List<String> getSpecialDataPermission(String mapperId);

    public boolean allowQueryAll() {
        return false;
    }
}
