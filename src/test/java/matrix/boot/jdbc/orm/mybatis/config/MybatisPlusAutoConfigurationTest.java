/*
 * Runs the demo application with the REUSE executor and without data permission enabled. It checks
 * mapper scanning, XML statements, insert fill, paging, optimistic locking, that MyBatis-Plus's
 * own auto-configuration stays out, a required property, and page conversion.
 */
package matrix.boot.jdbc.orm.mybatis.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Arrays;
import java.util.List;

import demo.DemoApplication;
import demo.user.UserEntity;
import demo.user.UserMapper;
import lombok.Data;
import matrix.boot.common.dto.PageResultDto;
import matrix.boot.common.vo.PageQueryVo;
import matrix.boot.jdbc.orm.mybatis.convert.PageRequestConvert;
import matrix.boot.jdbc.orm.mybatis.convert.PageResultConvert;
import matrix.boot.jdbc.orm.mybatis.converter.PageConvert;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest(classes = DemoApplication.class, properties = "matrix.jdbc.mybatis.executor-type=reuse")
class MybatisPlusAutoConfigurationTest {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private UserMapper userMapper;

    @BeforeEach
    void insertUsers() {
        userMapper.resetUsers();
    }

    @Test
    void startsWithMappersXmlAndMetaObjectHandler() {
        // Five rows although the method carries @DataPermission, since the filter is not enabled
        // here.
        List<UserEntity> users = userMapper.selectPermitted();
        assertThat(users).hasSize(5);
        assertThat(users.get(0).getUserName()).isEqualTo("user1");
        assertThat(users.get(0).getDeptId()).isEqualTo("A");
        // Set on insert by DemoApplication's MetaObjectHandler.
        assertThat(users.get(0).getCreateTime()).isNotNull();

        // The XML-defined statement maps columns the same way; user3 is in dept B.
        UserEntity fromXml = userMapper.selectByName("user3").get(0);
        assertThat(fromXml.getDeptId()).isEqualTo("B");
        assertThat(fromXml.getCreateTime()).isNotNull();

        assertThat(context.getBean(SqlSessionTemplate.class).getExecutorType()).isEqualTo(ExecutorType.REUSE);
    }

    @Test
    void pagesAndLocksOptimistically() {
        // Page 2 of size 2 over five rows skips ids 1 and 2 and holds 3 and 4; the total still
        // counts all five.
        Page<UserEntity> page = userMapper.selectPage(new Page<>(2, 2), null);
        assertThat(page.getTotal()).isEqualTo(5);
        assertThat(page.getRecords()).extracting(UserEntity::getId).containsExactly(3L, 4L);

        UserEntity first = userMapper.selectById(1L);
        // Both copies carry the same version; the first update raises it, so the stale copy's
        // update matches no row and returns 0.
        UserEntity stale = userMapper.selectById(1L);
        assertThat(userMapper.updateById(first.setUserName("changed"))).isEqualTo(1);
        assertThat(userMapper.updateById(stale.setUserName("stale"))).isZero();
        assertThat(userMapper.selectById(1L).getUserName()).isEqualTo("changed");
    }

    @Test
    void keepsMybatisPlusOwnAutoConfigurationOut() {
        assertThat(context.getBeanNamesForType(com.baomidou.mybatisplus.autoconfigure.MybatisPlusAutoConfiguration.class)).isEmpty();
        // Exactly one SqlSessionFactory exists, under the name sqlSessionFactory.
        assertThat(context.getBeanNamesForType(SqlSessionFactory.class)).containsExactly("sqlSessionFactory");
    }

    @Test
    void startWithoutTypeAliasesPackageFailsNamingIt() {
        // spring.config.name=none stops the usual application properties from loading, so the
        // type-aliases package is unset while jdbc and mybatis are enabled; startup must fail and
        // name the property.
        assertThatThrownBy(() -> new SpringApplicationBuilder(DemoApplication.class)
                .properties("spring.config.name=none", "matrix.jdbc.enabled=true", "matrix.jdbc.mybatis.enabled=true").run())
                .hasStackTraceContaining("matrix.jdbc.mybatis.type-aliases-package");
    }

    @Test
    void convertsPageQueryAndResult() {
        PageQueryVo queryVo = new PageQueryVo();
        queryVo.setPage(1);
        queryVo.setPageSize(2);
        // Sorts: deptId descending, a prop containing ';' ascending, userName descending.
        queryVo.setSorts(Arrays.asList(sort("deptId", false), sort("id;drop", true), sort("userName", false)));
        Page<UserEntity> request = PageRequestConvert.convert(queryVo, UserEntity.class);
        // PageRequestConvert turns props into snake_case columns and drops the one with ';',
        // leaving dept_id and user_name in the given order.
        assertThat(request.orders()).extracting(OrderItem::getColumn).containsExactly("dept_id", "user_name");
        // PageConvert.paramsConvert instead strips the ';' and keeps that sort as iddrop.
        assertThat(PageConvert.paramsConvert(queryVo, UserEntity.class).orders()).extracting(OrderItem::getColumn)
                .containsExactly("dept_id", "iddrop", "user_name");

        PageResultDto<UserView> result = PageResultConvert.convert(userMapper.selectPage(request, null), UserView.class);
        assertThat(result.getCount()).isEqualTo(5);
        // Sorted by dept_id descending then user_name descending, dept B comes first with its
        // names descending: user5, user4. The count is all five.
        assertThat(result.getList()).extracting(UserView::getUserName).containsExactly("user5", "user4");
        assertThat(PageConvert.resultConvert(userMapper.selectPage(request, null), UserView.class).getList()).hasSize(2);

        // With the table empty, the count is 0 and the list is null, not an empty list.
        userMapper.delete(null);
        PageResultDto<UserView> empty = PageResultConvert.convert(userMapper.selectPage(request, null), UserView.class);
        assertThat(empty.getCount()).isZero();
        assertThat(empty.getList()).isNull();
    }

    private static PageQueryVo.Sort sort(String prop, boolean asc) {
        PageQueryVo.Sort sort = new PageQueryVo.Sort();
        sort.setProp(prop);
        sort.setAsc(asc);
        return sort;
    }

    /**
     * Target type for the page results; the test reads userName from it.
     */
    @Data
    public static class UserView {
        private Long id;
        private String userName;
    }
}
