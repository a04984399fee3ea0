package matrix.boot.based.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

/**
 * 注解工具
 */
public class AnnotationUtil {

    /**
     * The annotation on the method being called, looked up on the called method and on the target's
     * own method (interfaces and superclasses included); null where there is none.
     */
    public static <A extends Annotation> A getAnnotation(ProceedingJoinPoint joinPoint, Class<A> type) {
        Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        A annotation = AnnotationUtils.findAnnotation(method, type);
        if (annotation == null && joinPoint.getTarget() != null) {
            annotation = AnnotationUtils.findAnnotation(AopUtils.getMostSpecificMethod(method, joinPoint.getTarget().getClass()), type);
        }
        return annotation;
    }

    /**
     * The annotation on the mapper method that a MyBatis statement id such as
     * com.example.UserMapper.selectByDept names; null where the class, the method or the annotation
     * is missing.
     */
    public static <A extends Annotation> A getAnnotation(String mappedStatementId, Class<A> type) {
        int index = mappedStatementId.lastIndexOf('.');
        if (index < 0) {
            return null;
        }
        String methodName = mappedStatementId.substring(index + 1);
        try {
            Class<?> mapperClass = ClassUtils.forName(mappedStatementId.substring(0, index), ClassUtils.getDefaultClassLoader());
            for (Method method : mapperClass.getMethods()) {
                A annotation = method.getName().equals(methodName) ? AnnotationUtils.findAnnotation(method, type) : null;
                if (annotation != null) {
                    return annotation;
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
        return null;
    }
}
