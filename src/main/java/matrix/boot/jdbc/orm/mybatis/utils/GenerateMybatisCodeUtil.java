/*
 * Generates MyBatis-Plus code for the named tables from a live database connection, using the
 * project's own Freemarker templates. generate turns a GenerateDto into the generator's global,
 * package, template, strategy and injection settings. Java files go under
 * PROJECT_PATH/moduleName/src/main/java, and mapper XML goes under the module's resources/mapper
 * folder. The nested engine takes the same GenerateDto. For each table it adds extra template
 * values before writing the DTO and two VO files into dto and vo subfolders.
 */
package matrix.boot.jdbc.orm.mybatis.utils;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.generator.FastAutoGenerator;
import com.baomidou.mybatisplus.generator.config.OutputFile;
import com.baomidou.mybatisplus.generator.config.po.TableInfo;
import com.baomidou.mybatisplus.generator.config.rules.DateType;
import com.baomidou.mybatisplus.generator.config.rules.NamingStrategy;
import com.baomidou.mybatisplus.generator.engine.FreemarkerTemplateEngine;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import matrix.boot.common.utils.StringUtil;
import matrix.boot.jdbc.orm.mybatis.dto.GenerateDto;

public class GenerateMybatisCodeUtil {
  /**
   * 文件名常量
   */
  private static final String MAPPER_NAME = "mapper";
  /**
   * Also forms the serviceImpl package, "service.impl".
   */
  private static final String SERVICE_NAME = "service";
  /**
   * Entity file names are also formatted as "%sEntity" below, and outputCustomFile relies on that
   * suffix.
   */
  private static final String ENTITY_NAME = "entity";


  /**
   * 项目根路径
   */
  public static String PROJECT_PATH = System.getProperty("user.dir");
  /**
   * java源文件相对路径
   */
  public static final String SRC_MAIN_JAVA = "src/main/java";
  /**
   * 资源文件相对路径
   */
  public static final String SRC_MAIN_RESOURCE = "src/main/resources";

  /**
   * 作者
   */
  public static final String AUTHOR = System.getProperty("user.name");

  /**
   * tableNames limits generation to those tables, with views skipped. The table prefix from params
   * is stripped before names become class names.
   */
  public static void generate(GenerateDto params, String... tableNames) {
    FastAutoGenerator
        .create(params.getUrl(),
            params.getUsername(), params.getPassword()
        )
        .globalConfig(builder -> {
          builder
              // 禁止打开输出目录
              .disableOpenDir()
              // 指定输出目录
              .outputDir(PROJECT_PATH + File.separator + params.getModuleName()
                  // 相对路径文件输出路径
                  + File.separator + SRC_MAIN_JAVA)
              // 设置作者
              .author(AUTHOR)
              // 注释时间的属性
              .commentDate("yyyy-MM-dd")
              // 时间类型对应策略
              .dateType(DateType.ONLY_DATE);
          // Swagger annotations appear only when the flag is set.
          if (params.isEnableSwagger()) {
            builder.enableSwagger();
          }
        })
        .packageConfig(builder ->
            builder
                // 设置父包名
                .parent(params.getPackageName())
                // entity实体的包名
                .entity(ENTITY_NAME)
                .mapper(MAPPER_NAME)
                .service(SERVICE_NAME)
                .serviceImpl(SERVICE_NAME + ".impl")
                .other("")
                // mapperXml路径，在resources下的mapper文件夹
                .pathInfo(Collections.singletonMap(OutputFile.xml, PROJECT_PATH + File.separator
                    + params.getModuleName() + File.separator + SRC_MAIN_RESOURCE
                    + File.separator + MAPPER_NAME)))
        /**
         * set template
         */
        .templateConfig(builder -> builder
            .entity("/templates/mybatis/entity.java")
            .mapper("/templates/mybatis/mapper.java")
            .xml("/templates/mybatis/mapper.xml")
            .service("/templates/mybatis/service.java")
            .serviceImpl("/templates/mybatis/serviceImpl.java")
            .controller("/templates/mybatis/controller.java"))
        /**
         * set strategy
         */
        .strategyConfig(builder -> builder
            .enableCapitalMode()
            .addInclude(tableNames)
            .addTablePrefix(params.getTablePrefix())
            .enableSkipView()
            .entityBuilder()
            .enableLombok()
            .enableChainModel()
            .superClass(params.getBaseEntityClass() != null
                ? params.getBaseEntityClass().getName()
                : "")
            .formatFileName("%sEntity")
            .idType(IdType.ASSIGN_ID)
            .naming(NamingStrategy.underline_to_camel)
            .enableTableFieldAnnotation()
            .serviceBuilder()
            .formatServiceFileName("%sService")
            .controllerBuilder()
            .enableRestStyle()
            .enableHyphenStyle()
            .mapperBuilder()
            .enableMapperAnnotation())
        // 自定义模板额外文件
        .injectionConfig(consumer -> {
          // The keys double as file-name suffixes and folder selectors in outputCustomFile:
          // "Dto.java" goes to dto, while "QueryVo.java" and "SaveVo.java" both contain "Vo.java"
          // and go to vo.
          Map<String, String> customFile = new HashMap<>();
          customFile.put("Dto.java", "/templates/mybatis/dto.java.ftl");
          customFile.put("QueryVo.java", "/templates/mybatis/queryVo.java.ftl");
          customFile.put("SaveVo.java", "/templates/mybatis/saveVo.java.ftl");
          consumer.customFile(customFile);
        })
        // freemarker引擎配置
        // 需要引入org.freemarker
        .templateEngine(new EnhanceFreemarkerTemplateEngine(params)).execute();
  }

  /**
   * Overrides only custom-file output, so the standard entity, mapper, service and controller
   * files are written as the base engine does.
   */
  public static final class EnhanceFreemarkerTemplateEngine extends FreemarkerTemplateEngine {
    /**
     * Supplies enableKeyToString and keySuffix to every custom template.
     */
    private final GenerateDto params;

    public EnhanceFreemarkerTemplateEngine(GenerateDto params) {
      this.params = params;
    }

    /**
     * 处理输出目录
     *
     * @param customFile 自定义文件
     * @param tableInfo  表信息
     * @param objectMap  渲染数据
     */
    @Override
    protected void outputCustomFile(Map<String, String> customFile, TableInfo tableInfo, Map<String, Object> objectMap) {
      // With the "%sEntity" format, a table user_info becomes UserInfoEntity. The code below gives
      // javaName "UserInfo" and varName "userInfo".
      String entityName = tableInfo.getEntityName();
      String controllerMappingHyphen = (String) objectMap.get("controllerMappingHyphen");
      // Drops the trailing "-entity" from the hyphenated mapping so URLs use the bare name, for
      // example "user-info". The value must contain "-entity", or substring gets index -1 and
      // throws.
      objectMap.put("controllerMappingHyphen", controllerMappingHyphen.substring(0, controllerMappingHyphen.lastIndexOf("-entity")));
      String name = entityName.substring(0, entityName.lastIndexOf("Entity"));
      objectMap.put("javaName", name);
      objectMap.put("varName", name.substring(0, 1).toLowerCase()
          + name.substring(1));
      // Insertion order is kept and duplicates are dropped, so each import appears once, in field
      // order. Fields whose column type has no package add nothing.
      Set<String> fieldImportPackages = new LinkedHashSet<>();
      tableInfo.getFields().forEach(tableField -> {
        if (!StringUtil.isEmpty(tableField.getColumnType().getPkg())) {
          fieldImportPackages.add(tableField.getColumnType().getPkg());
        }
      });
      objectMap.put("fieldImportPackages", fieldImportPackages);
      objectMap.put("enableKeyToString", params.isEnableKeyToString());
      // When the suffix is empty the key is left out entirely, so templates see it as absent
      // rather than blank.
      if (!StringUtil.isEmpty(params.getKeySuffix())) {
        objectMap.put("keySuffix", params.getKeySuffix());
      }
      // Base directory for the "other" package, which packageConfig sets to an empty name.
      String otherPath = getPathInfo(OutputFile.other);
      customFile.forEach((key, value) -> {
        // Stays empty for a key containing neither "Dto.java" nor "Vo.java"; the three registered
        // keys each match one branch.
        String fileName = "";
        if (key.contains("Dto.java")) {
          // .../dto/XXXDto.java
          fileName = String.format(otherPath + File.separator + "dto"
                  + File.separator + name + "%s",
              key);
        } else if (key.contains("Vo.java")) {
          // .../vo/XXXQueryVo.java
          // .../vo/XXXSaveVo.java
          fileName = String.format(otherPath + File.separator + "vo"
                  + File.separator + name + "%s",
              key);
        }
        // Overwrite behaviour comes from the injection config, and requireNonNull throws if that
        // config is absent.
        outputFile(new File(fileName), objectMap, value, Objects.requireNonNull(getConfigBuilder().
            getInjectionConfig()).isFileOverride());
      });
    }
  }
}
