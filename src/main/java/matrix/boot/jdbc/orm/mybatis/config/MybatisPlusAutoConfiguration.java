/*
 * Builds the MyBatis-Plus SqlSessionFactory and SqlSessionTemplate from MybatisProperties and an
 * optional DataSource, after the data-source auto-configurations. The factory gets a fixed
 * MybatisConfiguration and a MybatisPlusInterceptor (optional data permission, then pagination and
 * optimistic locking) followed by any Interceptor beans. It also gets a GlobalConfig with
 * caller-supplied ids, a MetaObjectHandler when one is registered, and the mapper XML found at the
 * configured locations. A nested configuration imports mapper scanning when no MapperFactoryBean
 * exists, and a nested import filter rejects the two stock MyBatis-Plus auto-configurations.
 */
package matrix.boot.jdbc.orm.mybatis.config;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.MybatisXMLLanguageDriver;
import com.baomidou.mybatisplus.core.config.GlobalConfig;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.OptimisticLockerInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import matrix.boot.common.utils.AssertUtil;
import matrix.boot.jdbc.config.BasicDataSourceAutoConfiguration;
import matrix.boot.jdbc.config.DynamicDataSourceAutoConfiguration;
import matrix.boot.jdbc.config.ShardingJdbcDataSourceAutoConfiguration;
import matrix.boot.jdbc.orm.mybatis.intercept.CustomDataPermissionInterceptor;
import matrix.boot.jdbc.orm.mybatis.intercept.DataPermissionMybatisPlusInterceptor;
import matrix.boot.jdbc.orm.mybatis.properties.MybatisProperties;
import matrix.boot.jdbc.orm.mybatis.registrar.AutoConfiguredMapperScannerRegistrar;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.type.JdbcType;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurationImportFilter;
import org.springframework.boot.autoconfigure.AutoConfigurationMetadata;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * <p>属性配置</p>
 * <p>Mybatis 配置</p>
 */
@EnableConfigurationProperties({MybatisProperties.class})
@AutoConfigureAfter({BasicDataSourceAutoConfiguration.class, DynamicDataSourceAutoConfiguration.class,
        ShardingJdbcDataSourceAutoConfiguration.class})
@ConditionalOnProperty(value = {"matrix.jdbc.enabled", "matrix.jdbc.mybatis.enabled"})
@Configuration
public class MybatisPlusAutoConfiguration {
    // Also used by the nested MapperScannerRegistrarNotFoundConfiguration for its debug message.
    private static final Logger log = LoggerFactory.getLogger(MybatisPlusAutoConfiguration.class);

    private final MybatisProperties mybatisProperties;
    private final DataSource dataSource;
    private final ApplicationContext applicationContext;
    // Read only when the factory is built, so Interceptor beans are gathered then, not at
    // construction.
    private final ObjectProvider<Interceptor[]> interceptorsProvider;

    // The DataSource is optional and is handed to the factory as-is, even when no bean exists.
    public MybatisPlusAutoConfiguration(ApplicationContext applicationContext,
                                        @Autowired(required = false) DataSource dataSource,
                                        MybatisProperties mybatisProperties,
                                        @Autowired(required = false) ObjectProvider<Interceptor[]> interceptorsProvider) {
        this.applicationContext = applicationContext;
        this.dataSource = dataSource;
        this.mybatisProperties = mybatisProperties;
        this.interceptorsProvider = interceptorsProvider;
    }

    // Registered under the name sqlSessionFactory; creation fails unless both type-aliases-package
    // and mapper-locations are set.
    @Bean("sqlSessionFactory")
    public SqlSessionFactory sqlSessionFactory() throws Exception {
        return getSqlSessionFactory(dataSource, mybatisProperties.getTypeAliasesPackage(), mybatisProperties.getMapperLocations());
    }

    @Bean
    public SqlSessionTemplate sqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        // Without a configured executor type the template falls back to the factory
        // configuration's default executor type.
        ExecutorType executorType = mybatisProperties.getExecutorType();
        if (executorType != null) {
            return new SqlSessionTemplate(sqlSessionFactory, executorType);
        }
        return new SqlSessionTemplate(sqlSessionFactory);
    }

    /**
     * @param dataSource         数据源
     * @param typeAliasesPackage 包路径
     */
    private SqlSessionFactory getSqlSessionFactory(DataSource dataSource, String typeAliasesPackage, String mapperLocations) throws Exception {
        // Fails fast, naming the missing property, before any factory object is built.
        AssertUtil.notNullTip(typeAliasesPackage, "matrix.jdbc.mybatis.type-aliases-package");
        AssertUtil.notNullTip(mapperLocations, "matrix.jdbc.mybatis.mapper-locations");
        // 使用 MybatisSqlSessionFactoryBean 而不是 SqlSessionFactoryBean
        MybatisSqlSessionFactoryBean sqlSessionFactory = new MybatisSqlSessionFactoryBean();

        sqlSessionFactory.setDataSource(dataSource);
        MybatisConfiguration configuration = new MybatisConfiguration();
        configuration.setDefaultScriptingLanguage(MybatisXMLLanguageDriver.class);
        // Null parameters that declare no jdbcType are bound as JdbcType.NULL.
        configuration.setJdbcTypeForNull(JdbcType.NULL);
        // Maps snake_case columns to camelCase properties, e.g. column user_name fills property
        // userName.
        configuration.setMapUnderscoreToCamelCase(true);
        //关闭缓存
        configuration.setCacheEnabled(false);
        sqlSessionFactory.setConfiguration(configuration);

        sqlSessionFactory.setTypeAliasesPackage(typeAliasesPackage);

        // The MyBatis-Plus interceptor goes in first and context interceptors after it; MyBatis
        // wraps plugins in list order, so the last one added is outermost and sees each call
        // first.
        List<Interceptor> allInterceptors = new ArrayList<>();
        allInterceptors.add(mybatisPlusInterceptor());
        Interceptor[] interceptors = interceptorsProvider.getIfAvailable();
        // A null or empty array both leave the MyBatis-Plus interceptor as the only plugin.
        if (interceptors != null && interceptors.length > 0) {
            allInterceptors.addAll(Arrays.asList(interceptors));
        }
        sqlSessionFactory.setPlugins(allInterceptors.toArray(new Interceptor[]{}));

        GlobalConfig globalConfig = new GlobalConfig();
        globalConfig.setBanner(false);
        // With IdType.INPUT MyBatis-Plus generates no ids, so an insert uses whatever id the
        // entity already holds.
        globalConfig.setDbConfig(new GlobalConfig.DbConfig().setIdType(IdType.INPUT));
        // Looks up bean names without forcing lazy or factory beans to initialise; when none is
        // found, no handler is set and no fields are filled automatically.
        if (applicationContext.getBeanNamesForType(MetaObjectHandler.class, false, false).length > 0) {
            globalConfig.setMetaObjectHandler(applicationContext.getBean(MetaObjectHandler.class));
        }
        sqlSessionFactory.setGlobalConfig(globalConfig);

        sqlSessionFactory.setMapperLocations(new PathMatchingResourcePatternResolver().getResources(mapperLocations));
        return sqlSessionFactory.getObject();
    }

    private MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor;
        // When data permission is enabled, the DataPermissionMybatisPlusInterceptor subclass is
        // used even if no data-permission service is named.
        if (mybatisProperties.isEnabledDataPermission()) {
            interceptor = new DataPermissionMybatisPlusInterceptor();
            // The service named in matrix.jdbc.mybatis.data-permission-service also filters, ahead
            // of pagination.
            if (mybatisProperties.getDataPermissionService() != null) {
                interceptor.addInnerInterceptor(new CustomDataPermissionInterceptor(mybatisProperties.getDataPermissionService()));
            }
        } else {
            interceptor = new MybatisPlusInterceptor();
        }
        // Inner interceptors run in the order they are added, so pagination comes before
        // optimistic locking and after any data permission interceptor.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor()); // 分页
        interceptor.addInnerInterceptor(new OptimisticLockerInnerInterceptor());// 乐观锁
        return interceptor;
    }

    /**
     * 在没有{@link org.mybatis.spring.mapper.MapperFactoryBean}时导入{@link AutoConfiguredMapperScannerRegistrar}
     */
    @Configuration
    @Import(AutoConfiguredMapperScannerRegistrar.class)
    @ConditionalOnMissingBean(value = MapperFactoryBean.class)
    public static class MapperScannerRegistrarNotFoundConfiguration implements InitializingBean {
        /**
         * Only logs at debug level; the mapper scanning itself comes from the imported registrar.
         */
        @Override
        public void afterPropertiesSet() {
            log.debug("No {} found.", MapperFactoryBean.class.getName());
        }
    }

    /**
     * 排除{@link com.baomidou.mybatisplus.autoconfigure.MybatisPlusAutoConfiguration} 和 {@link com.baomidou.mybatisplus.autoconfigure.IdentifierGeneratorAutoConfiguration}
     */
    public static class ExcludeAutoConfigurationFilter implements AutoConfigurationImportFilter {
        static final String MYBATIS_PLUS_AUTO_CONFIGURATION = "com.baomidou.mybatisplus.autoconfigure.MybatisPlusAutoConfiguration";
        static final String IDENTIFIER_GENERATOR_AUTO_CONFIGURATION = "com.baomidou.mybatisplus.autoconfigure.IdentifierGeneratorAutoConfiguration";
        /**
         * Compared as exact fully qualified names, so any other class name, including a subclass,
         * passes through.
         */
        private static final Set<String> SHOULD_SKIP = new HashSet<>(Arrays.asList(MYBATIS_PLUS_AUTO_CONFIGURATION, IDENTIFIER_GENERATOR_AUTO_CONFIGURATION));

        @Override
        public boolean[] match(String[] classNames, AutoConfigurationMetadata metadata) {
            // The result is parallel to classNames, where false excludes a class and true keeps
            // it; e.g. [X, com.baomidou.mybatisplus.autoconfigure.MybatisPlusAutoConfiguration]
            // gives [true, false], and metadata is not consulted.
            boolean[] matches = new boolean[classNames.length];
            for (int i = 0; i < classNames.length; i++) {
                matches[i] = !SHOULD_SKIP.contains(classNames[i]);
            }
            return matches;
        }
    }
}
