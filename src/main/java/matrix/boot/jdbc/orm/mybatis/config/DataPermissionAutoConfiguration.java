/*
 * Wraps every MyBatis-Plus BaseMapper call, and every call on a type or method carrying
 * @DataPermission, in around advice that keeps row filters in CustomDataPermissionHandler. Each
 * advice first saves the stored filters. It then lets processJoinPoint replace them when an
 * annotation applies, runs the call, and puts the saved filters back. A mapper call with no
 * annotation of its own leaves the stored filters alone, so filters set by an annotated service
 * method carry into the mapper calls it makes.
 */
package matrix.boot.jdbc.orm.mybatis.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.boot.based.utils.AnnotationUtil;
import matrix.boot.based.utils.WebUtil;
import matrix.boot.common.exception.ServiceException;
import matrix.boot.jdbc.orm.mybatis.annotation.DataPermission;
import matrix.boot.jdbc.orm.mybatis.dto.DataPermissionDto;
import matrix.boot.jdbc.orm.mybatis.enums.DataPermissionOperateEnum;
import matrix.boot.jdbc.orm.mybatis.handler.CustomDataPermissionHandler;
import matrix.boot.jdbc.orm.mybatis.provider.DataPermissionProvider;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.util.CollectionUtils;

/**
 * <p>数据权限</p>
 */
@ConditionalOnProperty(value = {"matrix.jdbc.enabled", "matrix.jdbc.mybatis.enabled", "matrix.jdbc.mybatis.enabled-data-permission"})
@ImportAutoConfiguration(DataPermissionAutoConfiguration.DataPermissionAspect.class)
public class DataPermissionAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(DataPermissionAutoConfiguration.class);

    // On by default; setting matrix.jdbc.mybatis.enabled-data-permission-aspect to false removes
    // both advices, so nothing here sets the handler's filters.
    @ConditionalOnProperty(value = "matrix.jdbc.mybatis.enabled-data-permission-aspect", matchIfMissing = true)
    @Aspect
    public static class DataPermissionAspect {
        /**
         * 拦截dao层接口
         */
        @Around("within(com.baomidou.mybatisplus.core.mapper.BaseMapper) || target(com.baomidou.mybatisplus.core.mapper.BaseMapper)")
        public Object mapperAround(ProceedingJoinPoint joinPoint) {
            // Runs for every BaseMapper call, so the caller's permission, if any, is restored in
            // finally: it keeps filtering the caller's later mapper calls and leaks no further.
            List<List<DataPermissionDto>> callerDataPermission = CustomDataPermissionHandler.getDataPermission();
            try {
                // 处理请求的节点进行处理
                processJoinPoint(joinPoint);
                return joinPoint.proceed(joinPoint.getArgs());
            } catch (Throwable e) {
                // Any Throwable, checked or not, from resolving filters or from the call itself
                // reaches callers wrapped in ServiceException.
                throw new ServiceException(e);
            } finally {
                // Restoring runs even on failure, so one call's conditions never reach the next
                // call.
                CustomDataPermissionHandler.setDataPermission(callerDataPermission);
            }
        }

        @Around("target(matrix.boot.jdbc.orm.mybatis.annotation.DataPermission) || @annotation(matrix.boot.jdbc.orm.mybatis.annotation.DataPermission) || @within(matrix.boot.jdbc.orm.mybatis.annotation.DataPermission)")
        public Object around(ProceedingJoinPoint joinPoint) {
            // Same save, resolve, proceed and restore sequence as mapperAround, so an annotated
            // method's filters last only for that method and the calls it makes.
            List<List<DataPermissionDto>> callerDataPermission = CustomDataPermissionHandler.getDataPermission();
            try {
                // 处理请求的节点进行处理
                processJoinPoint(joinPoint);
                return joinPoint.proceed(joinPoint.getArgs());
            } catch (Throwable e) {
                throw new ServiceException(e);
            } finally {
                CustomDataPermissionHandler.setDataPermission(callerDataPermission);
            }
        }

        private void processJoinPoint(ProceedingJoinPoint joinPoint) {
            try {
                // The provider bean is fetched before any check, so a failed lookup also lands in
                // the catch and hides every row.
                DataPermission dataPermission = AnnotationUtil.getAnnotation(joinPoint, DataPermission.class);
                DataPermissionProvider dataPermissionProvider = WebUtil.getBean(DataPermissionProvider.class);
                // Filters change only when the annotation lists at least one value and the
                // provider does not allow querying everything; otherwise the saved caller filters
                // stay in force.
                if (dataPermission != null && dataPermission.value().length > 0 && !dataPermissionProvider.allowQueryAll()) {
                    List<List<DataPermissionDto>> dataPermissionsGroups = dataPermissionProvider.getDataPermission(Arrays.asList(dataPermission.value()));
                    // A null or empty answer from the provider means nothing is permitted, so the
                    // never-match condition is stored rather than leaving the query unfiltered.
                    if (CollectionUtils.isEmpty(dataPermissionsGroups)) {
                        CustomDataPermissionHandler.setDataPermission(foreverNoneDataCondition());
                    } else {
                        CustomDataPermissionHandler.setDataPermission(dataPermissionsGroups);
                    }
                }
            } catch (Exception e) {
                // 出现异常时设置永远查不到数据的条件
                CustomDataPermissionHandler.setDataPermission(foreverNoneDataCondition());
                // The error is logged and swallowed, so the call still runs, but under the
                // never-match condition.
                log.error("DataPermission Error: " + e.getMessage(), e);
            }
        }
    }

    // Builds one group holding one condition, column "1" EQUAL value "0", the never-match
    // condition; a new list each call, so no two callers share one.
    private static List<List<DataPermissionDto>> foreverNoneDataCondition() {
        List<List<DataPermissionDto>> result = new ArrayList<>();
        List<DataPermissionDto> condition = new ArrayList<>();
        condition.add(new DataPermissionDto().setColumn("1")
                .setOperate(DataPermissionOperateEnum.EQUAL).setValue("0"));
        result.add(condition);
        return result;
    }
}
