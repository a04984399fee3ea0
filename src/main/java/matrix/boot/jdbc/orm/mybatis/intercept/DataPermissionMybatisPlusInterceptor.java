/*
 * MyBatis plugin that behaves as MybatisPlusInterceptor but starts with the custom data-permission
 * inner interceptor, so each statement the plugin handles is first rewritten with the current
 * thread's permission conditions.
 */
package matrix.boot.jdbc.orm.mybatis.intercept;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;

import java.sql.Connection;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 数据权限拦截器：第一个内部拦截器把当前线程的数据权限条件加到每个select上，在分页之前，所以分页总数也被过滤<br>
 * MyBatis reads @Intercepts from the plugin's own class, so the signatures of MybatisPlusInterceptor are
 * repeated here.
 */
@Intercepts({
        // These five must match the parent's set: a call that MyBatis does not route to this
        // plugin would skip every inner interceptor, the permission filter included.
        @Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}),
        @Signature(type = StatementHandler.class, method = "getBoundSql", args = {}),
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class}),
})
public class DataPermissionMybatisPlusInterceptor extends MybatisPlusInterceptor {

    // Added in the constructor, the filter precedes any inner interceptor added afterwards; the
    // paging test shows totals counted over filtered rows.
    public DataPermissionMybatisPlusInterceptor() {
        addInnerInterceptor(new CustomDataPermissionInterceptor());
    }
}
