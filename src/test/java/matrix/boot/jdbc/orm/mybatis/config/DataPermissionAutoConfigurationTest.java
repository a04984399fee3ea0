/*
 * With data permission enabled, checks that the provider's conditions filter only annotated calls,
 * and what each kind of provider answer does to the result.
 */
package matrix.boot.jdbc.orm.mybatis.config;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import demo.DemoApplication;
import demo.DemoPermissionProvider;
import demo.user.UserEntity;
import demo.user.UserMapper;
import demo.user.UserQueryService;
import matrix.boot.jdbc.orm.mybatis.dto.DataPermissionDto;
import matrix.boot.jdbc.orm.mybatis.enums.DataPermissionOperateEnum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = DemoApplication.class, properties = "matrix.jdbc.mybatis.enabled-data-permission=true")
class DataPermissionAutoConfigurationTest {

    @Autowired
    private UserMapper userMapper;
    @Autowired
    private UserQueryService userQueryService;
    @Autowired
    private DemoPermissionProvider provider;

    @BeforeEach
    void insertUsers() {
        userMapper.resetUsers();
        provider.allowAll = false;
        // One group holding dept_id = 'A', which matches users 1 and 2 from resetUsers.
        provider.groups = singletonList(singletonList(new DataPermissionDto().setColumn("dept_id")
                .setOperate(DataPermissionOperateEnum.EQUAL).setValue("A")));
    }

    @Test
    void annotatedCallsSeeOnlyPermittedRows() {
        assertThat(userMapper.selectPermitted()).extracting(UserEntity::getId).containsExactly(1L, 2L);
        assertThat(provider.askedFields).containsExactly("dept");
        // The query has no order by, so ids are compared in any order.
        assertThat(userQueryService.listPermitted()).extracting(UserEntity::getId).containsExactlyInAnyOrder(1L, 2L);
        // The result is 2, so the filter still applies to the second mapper call inside the same
        // annotated method.
        assertThat(userQueryService.countPermittedAfterList()).isEqualTo(2);
        // Page 1 of size 1: the total is 2, not 5, because filtering happens before the count.
        Page<UserEntity> page = (Page<UserEntity>) userMapper.selectPermittedPage(new Page<>(1, 1));
        assertThat(page.getTotal()).isEqualTo(2);
        assertThat(page.getRecords()).extracting(UserEntity::getId).containsExactly(1L);

        // Outside any annotated call the same table returns all five rows.
        assertThat(userMapper.selectList(null)).hasSize(5);
    }

    @Test
    void providerAnswersDecideTheFilter() {
        provider.allowAll = true;
        assertThat(userMapper.selectPermitted()).hasSize(5);
        provider.allowAll = false;
        provider.groups = emptyList();
        // An empty group list matches no row.
        assertThat(userMapper.selectPermitted()).isEmpty();
        provider.groups = null;
        // A provider that throws also yields no rows rather than an unfiltered result.
        assertThat(userMapper.selectPermitted()).isEmpty();
    }
}
