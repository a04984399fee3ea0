/*
 * Starts the demo application with a DynamicDataSource that routes the demo.dept mapper package to
 * a dept H2 database and everything else to main. It checks where rows land, and that a failing
 * call leaves no key behind.
 */
package matrix.boot.jdbc.beans;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import demo.DemoApplication;
import demo.dept.DeptEntity;
import demo.dept.DeptMapper;
import demo.user.UserEntity;
import demo.user.UserMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

@SpringBootTest(classes = {DemoApplication.class, DynamicDataSourceTest.Databases.class},
        properties = "matrix.jdbc.init-type=Dynamic")
class DynamicDataSourceTest {

    /**
     * As the application builds it: the dept mapper package routed to its own database, the rest to
     * the default one.
     */
    @TestConfiguration
    static class Databases {
        @Bean
        public DynamicDataSource dataSource() {
            Map<Object, Object> targets = new HashMap<>();
            // The key is a mapper interface's package, as DynamicDataSourceHolder computes it;
            // demo.user has no entry here.
            targets.put("demo.dept", database("dept"));
            DynamicDataSource dataSource = new DynamicDataSource();
            dataSource.setTargetDataSources(targets);
            // A lookup with no key or an unknown key falls back to this source, which is
            // AbstractRoutingDataSource's lenient default.
            dataSource.setDefaultTargetDataSource(database("main"));
            return dataSource;
        }

        private static DataSource database(String name) {
            // DB_CLOSE_DELAY=-1 keeps each named in-memory database alive after its last
            // connection closes, so count() and later calls see the same data.
            DataSource dataSource = DataSourceBuilder.create().url("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1").username("sa").build();
            // Both databases get the same schema, so a misrouted insert would succeed and only the
            // counts would reveal it.
            new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
            return dataSource;
        }
    }

    @Autowired
    private UserMapper userMapper;
    @Autowired
    private DeptMapper deptMapper;
    @Autowired
    private DynamicDataSource dataSource;

    // Opens the named in-memory database directly, bypassing routing, to count the rows where they
    // really are.
    private static long count(String database, String table) {
        return new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:" + database, "sa", ""))
                .queryForObject("select count(*) from " + table, Long.class);
    }

    @Test
    void eachMapperUsesItsOwnDatabase() {
        deptMapper.insert(new DeptEntity().setId(1L).setDeptName("sales"));
        userMapper.insert(new UserEntity().setId(1L).setUserName("tom"));

        // Each table has one row, and only in the database that its mapper's package routes to.
        assertThat(count("dept", "t_dept")).isEqualTo(1);
        assertThat(count("main", "t_dept")).isZero();
        assertThat(count("main", "t_user")).isEqualTo(1);
        assertThat(count("dept", "t_user")).isZero();
        assertThat(deptMapper.selectList(null)).extracting(DeptEntity::getDeptName).containsExactly("sales");
        // A plain query on the routing source from the test thread carries no key, so it reaches
        // main.
        assertThat(new JdbcTemplate(dataSource).queryForObject("select database()", String.class)).isEqualToIgnoringCase("main");
    }

    @Test
    void failedCallLeavesNoKey() {
        deptMapper.insert(new DeptEntity().setId(2L).setDeptName("ops"));
        // Re-inserting id 2 is expected to throw; afterwards the source must still answer from
        // main, showing the key set for this dept call was cleared despite the failure.
        assertThatThrownBy(() -> deptMapper.insert(new DeptEntity().setId(2L).setDeptName("ops")));
        assertThat(new JdbcTemplate(dataSource).queryForObject("select database()", String.class)).isEqualToIgnoringCase("main");
    }
}
