package matrix.boot.jdbc.orm.mybatis.intercept;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;

/**
 * 数据权限拦截器：第一个内部拦截器把当前线程的数据权限条件加到每个select上，在分页之前，所以分页总数也被过滤
 */
public class DataPermissionMybatisPlusInterceptor extends MybatisPlusInterceptor {

    public DataPermissionMybatisPlusInterceptor() {
        addInnerInterceptor(new CustomDataPermissionInterceptor());
    }
}
