/*
 * Runs the MyBatis data-permission interceptor inside a Spring Boot context where it is switched
 * on, the aspect is switched off, and the permission source is the demo service. The test drives
 * that service through its static fields. Each mapper call is then checked against the rows it
 * returns. Because those fields are static and shared, every test starts from the same restrictive
 * setup built before it.
 */
package matrix.boot.jdbc.orm.mybatis.intercept;

import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.assertj.core.api.Assertions.assertThat;

import demo.DemoApplication;
import demo.DemoPermissionService;
import demo.user.UserEntity;
import demo.user.UserMapper;
import matrix.boot.jdbc.orm.mybatis.dto.DataPermissionDto;
import matrix.boot.jdbc.orm.mybatis.enums.DataPermissionOperateEnum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Setting enabled-data-permission-aspect to false leaves only the interceptor active, so the
 * asserted filtering can only come from the interceptor and the permission service.
 */
@SpringBootTest(classes = DemoApplication.class, properties = {"matrix.jdbc.mybatis.enabled-data-permission=true",
        "matrix.jdbc.mybatis.enabled-data-permission-aspect=false",
        "matrix.jdbc.mybatis.data-permission-service=demo.DemoPermissionService"})
class CustomDataPermissionInterceptorTest {

    @Autowired
    private UserMapper userMapper;

    @BeforeEach
    void insertUsers() {
        // Restores the user table so the id assertions below always see the same five rows.
        userMapper.resetUsers();
        // Must be reset here because allowQueryAllAndEmptyAnnotation sets it to true, and static
        // state would otherwise leak into the next test.
        DemoPermissionService.allowAll = false;
        // One group holding one condition, dept_id EQUAL "A". It is wrapped as a list of lists,
        // the outer list being groups of conditions.
        DemoPermissionService.normal = singletonList(singletonList(new DataPermissionDto().setColumn("dept_id")
                .setOperate(DataPermissionOperateEnum.EQUAL).setValue("A")));
        // A raw SQL condition keyed by the full mapper statement id, so it should only affect
        // UserMapper.selectList.
        DemoPermissionService.special = singletonMap("demo.user.UserMapper.selectList", singletonList("id = 5"));
    }

    @Test
    void serviceGivesNormalAndSpecialConditions() {
        // With the dept_id = 'A' condition, only users 1 and 2 are expected, in that order.
        assertThat(userMapper.selectPermitted()).extracting(UserEntity::getId).containsExactly(1L, 2L);
        // The service records which authority names it was asked about. Only "dept" was requested
        // here.
        assertThat(DemoPermissionService.askedAuthorities).containsExactly("dept");
        // The special "id = 5" entry for selectList narrows a null-wrapper query to the single row
        // with id 5.
        assertThat(userMapper.selectList(null)).extracting(UserEntity::getId).containsExactly(5L);
        assertThat(userMapper.selectByName("user3")).hasSize(1);
    }

    @Test
    void allowQueryAllAndEmptyAnnotation() {
        // A method asking for no authorities gets no rows while allowAll is false.
        assertThat(userMapper.selectWithoutAuthorities()).isEmpty();
        // Switching allowAll on should lift filtering for both the plain selectList and the
        // authority-less method, so each returns all 5 rows.
        DemoPermissionService.allowAll = true;
        assertThat(userMapper.selectList(null)).hasSize(5);
        assertThat(userMapper.selectWithoutAuthorities()).hasSize(5);
    }
}
