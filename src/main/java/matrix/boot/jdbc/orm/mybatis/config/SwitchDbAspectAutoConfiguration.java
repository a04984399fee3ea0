/*
 * Wraps every call made within or targeting a MyBatis-Plus BaseMapper when JDBC and MyBatis are
 * enabled and the init type is Dynamic. Each call passes its join point to the dynamic data source
 * holder, proceeds with the original arguments, and always clears the holder's key afterwards.
 */
package matrix.boot.jdbc.orm.mybatis.config;

import matrix.boot.common.exception.ServiceException;
import matrix.boot.jdbc.beans.DynamicDataSource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * @Description: 数据库切换切面
 */
@Configuration
@ConditionalOnExpression("${matrix.jdbc.enabled} && ${matrix.jdbc.mybatis.enabled} && '${matrix.jdbc.init-type}'.equals('Dynamic')")
@Aspect
@Order(1)
public class SwitchDbAspectAutoConfiguration {


    @Around("within(com.baomidou.mybatisplus.core.mapper.BaseMapper) || target(com.baomidou.mybatisplus.core.mapper.BaseMapper)")
    public Object dbSwitchAround(ProceedingJoinPoint joinPoint) {
        try {
            // The switch must happen before proceed so that the mapper call runs on the data
            // source chosen for this join point.
            DynamicDataSource.DynamicDataSourceHolder.switchDataSource(joinPoint);
            return joinPoint.proceed(joinPoint.getArgs());
        } catch (Throwable e) {
            // Every Throwable, unchecked ones included, reaches callers wrapped in a
            // ServiceException.
            throw new ServiceException(e);
        } finally {
            // Clearing in finally runs after success and failure alike, so a key set for one
            // mapper call does not carry over to the next call on this thread.
            DynamicDataSource.DynamicDataSourceHolder.clearDataSourceKey();
        }
    }

}
