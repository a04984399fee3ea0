package demo.user;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

import matrix.boot.jdbc.orm.mybatis.annotation.DataPermission;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface UserMapper extends BaseMapper<UserEntity> {

    @DataPermission({"dept"})
    @Select("select * from t_user order by id")
    List<UserEntity> selectPermitted();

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
}
