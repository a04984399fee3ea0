/*
 * Holds the settings bound by Spring Boot from properties under the prefix matrix.jdbc.mybatis.
 * Both the general switch and the data permission switch are off unless set. dataPermissionService
 * holds a class of the type that CustomDataPermissionInterceptor's constructor instantiates, not
 * an instance. Left unset, executorType and typeAliasesPackage stay null. mapperLocations defaults
 * to every file ending in Mapper.xml under a mapper folder on the classpath. Each setter returns
 * this so that several can be chained on one instance.
 */
package matrix.boot.jdbc.orm.mybatis.properties;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import matrix.boot.jdbc.orm.mybatis.service.DataPermissionService;

import org.apache.ibatis.session.ExecutorType;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 配置类
 */
@ToString
@EqualsAndHashCode
@ConfigurationProperties("matrix.jdbc.mybatis")
public class MybatisProperties implements Serializable {
    /**
     * 是否启用
     */
    private boolean enabled = false;
    /**
     * 是否启用数据权限
     */
    private boolean enabledDataPermission = false;
    /**
     * 数据权限服务声明
     */
    private Class<? extends DataPermissionService> dataPermissionService;

    /**
     * 执行器模式
     */
    private ExecutorType executorType;
    /**
     * 别名指定package
     */
    public String typeAliasesPackage;
    /**
     * xml指定路径
     */
    public String mapperLocations = "classpath*:mapper/**/*Mapper.xml";

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isEnabledDataPermission() {
        return enabledDataPermission;
    }

    public Class<? extends DataPermissionService> getDataPermissionService() {
        return dataPermissionService;
    }


    public ExecutorType getExecutorType() {
        return executorType;
    }

    public String getTypeAliasesPackage() {
        return typeAliasesPackage;
    }

    public String getMapperLocations() {
        return mapperLocations;
    }

    /**
     * Like the other setters, it returns this rather than void so that calls can be chained.
     */
    public MybatisProperties setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public MybatisProperties setEnabledDataPermission(boolean enabledDataPermission) {
        this.enabledDataPermission = enabledDataPermission;
        return this;
    }

    public MybatisProperties setDataPermissionService(Class<? extends DataPermissionService> dataPermissionService) {
        this.dataPermissionService = dataPermissionService;
        return this;
    }

    public MybatisProperties setExecutorType(ExecutorType executorType) {
        this.executorType = executorType;
        return this;
    }

    public MybatisProperties setTypeAliasesPackage(String typeAliasesPackage) {
        this.typeAliasesPackage = typeAliasesPackage;
        return this;
    }

    public MybatisProperties setMapperLocations(String mapperLocations) {
        this.mapperLocations = mapperLocations;
        return this;
    }
}
