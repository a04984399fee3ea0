/*
 * Feeds condition groups to CustomDataPermissionHandler and runs SQL through
 * CustomDataPermissionInterceptor.parserSingle, then compares the rewritten statement exactly. It
 * covers each operation's syntax, how groups combine, alias rewriting, the placeholder,
 * subqueries, UNION and absent groups.
 */
package matrix.boot.jdbc.orm.mybatis.handler;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import matrix.boot.jdbc.orm.mybatis.dto.DataPermissionDto;
import matrix.boot.jdbc.orm.mybatis.enums.DataPermissionOperateEnum;
import matrix.boot.jdbc.orm.mybatis.intercept.CustomDataPermissionInterceptor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the handler renders, through the interceptor that applies the thread's conditions.
 */
class CustomDataPermissionHandlerTest {

    /**
     * One interceptor serves every test; the conditions come from the handler's static setter, not
     * from the interceptor.
     */
    private final CustomDataPermissionInterceptor interceptor = new CustomDataPermissionInterceptor();

    private static DataPermissionDto condition(String column, DataPermissionOperateEnum operate, Object value) {
        return new DataPermissionDto().setColumn(column).setOperate(operate).setValue(value);
    }

    /**
     * Sets the groups, then rewrites sql as if for statement demo.user.UserMapper.selectList; the
     * parser prints keywords upper-cased, so the expectations use that form.
     */
    private String filter(String sql, List<List<DataPermissionDto>> groups) {
        CustomDataPermissionHandler.setDataPermission(groups);
        return interceptor.parserSingle(sql, "demo.user.UserMapper.selectList");
    }

    @AfterEach
    void clear() {
        // Resets the conditions so that groups set by one test cannot leak into the next.
        CustomDataPermissionHandler.setDataPermission(null);
    }

    @Test
    void rendersEachOperationAndDropsIncompleteOnes() {
        String sql = filter("select * from t", singletonList(asList(
                condition("a", DataPermissionOperateEnum.EQUAL, "1"),
                condition("b", DataPermissionOperateEnum.NOT_EQUAL, "2"),
                condition("c", DataPermissionOperateEnum.IS_NULL, null),
                condition("d", DataPermissionOperateEnum.NOT_NULL, null),
                condition("e", DataPermissionOperateEnum.LIKE, "%x%"),
                condition("f", DataPermissionOperateEnum.NOT_LIKE, "y%"),
                condition("g", DataPermissionOperateEnum.IN, asList(1, 2)),
                condition("h", DataPermissionOperateEnum.NOT_IN, singletonList(3)),
                condition("i", DataPermissionOperateEnum.BETWEEN, asList(4, 5)),
                condition("j", DataPermissionOperateEnum.NOT_BETWEEN, asList(6, 7)),
                condition("k", DataPermissionOperateEnum.IN, emptyList()),
                condition("l", DataPermissionOperateEnum.BETWEEN, singletonList(8)))));
        // Every value is rendered as a quoted string, numbers too, so IN (1, 2) becomes IN ('1',
        // '2'). Neither k (empty IN) nor l (one-value BETWEEN) appears by name; a single 1 = 0
        // ends the group instead, so this group matches nothing.
        assertThat(sql).isEqualTo("SELECT * FROM t WHERE ((a = '1' AND b <> '2' AND c IS NULL AND d IS NOT NULL"
                + " AND e LIKE '%x%' AND f NOT LIKE 'y%' AND g IN ('1', '2') AND h NOT IN ('3')"
                + " AND i BETWEEN '4' AND '5' AND j NOT BETWEEN '6' AND '7' AND 1 = 0))");
    }

    @Test
    void combinesGroupsAliasesPlaceholderAndUnion() {
        List<List<DataPermissionDto>> groups = asList(
                asList(condition("t_user.dept_id", DataPermissionOperateEnum.EQUAL, "A"),
                        condition("status", DataPermissionOperateEnum.EQUAL, "1")),
                singletonList(condition("owner", DataPermissionOperateEnum.EQUAL, "me")));
        // Conditions in a group are joined by AND and groups by OR, all wrapped in parentheses;
        // t_user.dept_id takes the query's alias u, while unqualified status stays as written.
        String condition = "((u.dept_id = 'A' AND status = '1') OR (owner = 'me'))";

        // An existing WHERE is kept and ANDed with the condition inside one pair of parentheses.
        assertThat(filter("select * from t_user u where u.id > 0", groups))
                .isEqualTo("SELECT * FROM t_user u WHERE (u.id > 0 AND " + condition + ")");
        // The placeholder comparison is replaced in place by the condition, with no extra
        // parentheses around the WHERE.
        assertThat(filter("select * from t_user u where '{dataPermissionSql}' = '{dataPermissionSql}' and u.id > 0", groups))
                .isEqualTo("SELECT * FROM t_user u WHERE " + condition + " AND u.id > 0");
        // A placeholder inside a subquery puts the condition there only, and the outer t_dept
        // query gets none.
        assertThat(filter("select * from t_dept d where d.id in (select u.id from t_user u"
                + " where '{dataPermissionSql}' = '{dataPermissionSql}')", groups))
                .isEqualTo("SELECT * FROM t_dept d WHERE d.id IN (SELECT u.id FROM t_user u WHERE " + condition + ")");
        // Without a placeholder only the outer query is filtered, and the subquery on t_user x is
        // left unchanged.
        assertThat(filter("select * from t_user u where u.id in (select x.id from t_user x)", groups))
                .isEqualTo("SELECT * FROM t_user u WHERE (u.id IN (SELECT x.id FROM t_user x) AND " + condition + ")");
        // With no alias on t_user, the qualified column keeps its t_user prefix, hence replacing
        // u. by t_user.
        assertThat(filter("select * from t_user where id in (select x.id from t_user x)", groups))
                .isEqualTo("SELECT * FROM t_user WHERE (id IN (SELECT x.id FROM t_user x) AND "
                        + condition.replace("u.", "t_user.") + ")");
        // Each branch of a UNION gets the condition, the t_dept branch included.
        assertThat(filter("select id from t_user u union select id from t_dept", groups))
                .isEqualTo("SELECT id FROM t_user u WHERE " + condition + " UNION SELECT id FROM t_dept WHERE " + condition);
        // Null groups leave the statement as the parser prints it, with no WHERE added.
        assertThat(filter("select * from t_user", null)).isEqualTo("SELECT * FROM t_user");
    }
}
