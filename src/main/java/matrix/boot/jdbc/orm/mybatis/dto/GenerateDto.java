/*
 * Settings for code generation: the database to read tables from, the module and parent package
 * the output goes under, the table prefix to strip, an optional entity base class, and switches
 * for Swagger and for serializing keys as strings.
 */
package matrix.boot.jdbc.orm.mybatis.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 代码生成参数
 */
@Data
@Accessors(chain = true)
public class GenerateDto {
    /**
     * 数据库连接
     */
    private String url;
    private String username;
    private String password;
    /**
     * 模块名，输出到 PROJECT_PATH/moduleName 下
     */
    private String moduleName;
    /**
     * 父包名
     */
    private String packageName;
    /**
     * 去掉的表前缀
     */
    private String tablePrefix;
    /**
     * 实体父类，可为空
     */
    private Class<?> baseEntityClass;
    private boolean enableSwagger;
    /**
     * Dto的主键以字符串序列化
     */
    private boolean enableKeyToString;
    /**
     * 以此结尾的字段也以字符串序列化
     */
    private String keySuffix;
}
