package matrix.boot.jdbc.beans;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.ClassUtils;

/**
 * 动态数据源：按当前线程的key（mapper接口的包名）选择目标数据源，没有对应目标时使用默认数据源
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

    @Override
    protected Object determineCurrentLookupKey() {
        return DynamicDataSourceHolder.KEY.get();
    }

    /**
     * 当前线程的数据源key
     */
    public static class DynamicDataSourceHolder {
        private static final ThreadLocal<String> KEY = new ThreadLocal<>();

        /**
         * Sets the key to the package of the application's mapper interface that the call's target
         * implements, so inherited BaseMapper methods route by that mapper too.
         */
        public static void switchDataSource(ProceedingJoinPoint joinPoint) {
            for (Class<?> type : ClassUtils.getAllInterfacesForClassAsSet(joinPoint.getTarget().getClass())) {
                if (BaseMapper.class.isAssignableFrom(type) && type != BaseMapper.class) {
                    KEY.set(type.getPackage().getName());
                    return;
                }
            }
        }

        public static void clearDataSourceKey() {
            KEY.remove();
        }
    }
}
