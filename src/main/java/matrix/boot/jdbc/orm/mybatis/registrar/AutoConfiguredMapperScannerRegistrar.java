/*
 * Import registrar that, while configuration is read, registers one MapperScannerConfigurer
 * limited to @Mapper interfaces in the auto-configuration packages. Spring hands it the bean
 * factory before calling registerBeanDefinitions, which reads the packages from that factory, so
 * that order is required.
 */
package matrix.boot.jdbc.orm.mybatis.registrar;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.StringUtils;

/**
 * 注册应用自动配置包（@SpringBootApplication所在包）下的@Mapper接口为mapper bean
 */
public class AutoConfiguredMapperScannerRegistrar implements BeanFactoryAware, ImportBeanDefinitionRegistrar {
    private static final Logger log = LoggerFactory.getLogger(AutoConfiguredMapperScannerRegistrar.class);

    private BeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        // Without @SpringBootApplication or @AutoConfigurationPackage no package is recorded, and
        // then no mapper is scanned.
        if (!AutoConfigurationPackages.has(beanFactory)) {
            log.debug("No auto-configuration package found, no @Mapper scanned.");
            return;
        }
        List<String> packages = AutoConfigurationPackages.get(beanFactory);
        log.debug("Scanning @Mapper interfaces under {}", packages);
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(MapperScannerConfigurer.class);
        // Only interfaces carrying @Mapper become mapper beans; other interfaces in these packages
        // are left alone.
        builder.addPropertyValue("annotationClass", Mapper.class);
        // The packages are joined with commas, e.g. [demo, other] gives "demo,other".
        builder.addPropertyValue("basePackage", StringUtils.collectionToCommaDelimitedString(packages));
        // The scanner's class name serves as the bean name, so there is one definition however
        // many packages there are.
        registry.registerBeanDefinition(MapperScannerConfigurer.class.getName(), builder.getBeanDefinition());
    }
}
