/*
 * Test mapper for t_user: annotated queries the permission filter applies to, a query defined in
 * XML, and a helper that resets the rows.
 */
package demo.user;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

import matrix.boot.jdbc.orm.mybatis.annotation.DataPermission;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface UserMapper extends BaseMapper<UserEntity> {

    /**
     * The value is the list of fields handed to the permission provider; the test sees [dept]
     * asked.
     */
    @DataPermission({"dept"})
    @Select("select * from t_user order by id")
    List<UserEntity> selectPermitted();

    /**
     * Paged variant; the filter also narrows the count query that gives the total.
     */
    @DataPermission({"dept"})
    @Select("select * from t_user order by id")
    IPage<UserEntity> selectPermittedPage(IPage<UserEntity> page);

    @DataPermission({})
    @Select("select * from t_user")
    List<UserEntity> selectWithoutAuthorities();

    /**
     * In mapper/UserMapper.xml.
     */
    List<UserEntity> selectByName(String userName);

    /**
     * The tests' rows: users 1 to 5, 1 and 2 in dept A, the others in dept B.
     */
    default void resetUsers() {
        // A null wrapper deletes with no condition, so every row goes before the five fixed rows
        // are written.
        delete(null);
        for (long id = 1; id <= 5; id++) {
            insert(new UserEntity().setId(id).setUserName("user" + id).setDeptId(id < 3 ? "A" : "B"));
        }
    }
}
