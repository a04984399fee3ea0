/*
 * Service whose annotated methods call plain BaseMapper methods, showing that the permission
 * filter set for a service method covers every mapper call inside it, not only the first.
 */
package demo.user;

import java.util.List;

import matrix.boot.jdbc.orm.mybatis.annotation.DataPermission;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserQueryService {
    @Autowired
    private UserMapper userMapper;

    @DataPermission({"dept"})
    public List<UserEntity> listPermitted() {
        return userMapper.selectList(null);
    }

    @DataPermission({"dept"})
    public long countPermittedAfterList() {
        userMapper.selectList(null);
        return userMapper.selectCount(null);
    }
}
