package matrix.boot.based.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 从运行中的应用上下文获取bean，由spring.factories注册
 */
public class WebUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /**
     * Fails when no running context has been set or it has no single bean of the type.
     */
    public static <T> T getBean(Class<T> type) {
        return applicationContext.getBean(type);
    }
}
