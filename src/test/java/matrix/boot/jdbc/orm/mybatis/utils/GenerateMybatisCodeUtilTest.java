/*
 * Runs the MyBatis code generator against a real schema and proves its output. The schema lives in
 * an in-memory H2 database. The generated sources are then compiled with the JDK compiler and the
 * compiled classes are loaded. One test checks the nine files per table and some of their content.
 * The other checks JSON serialisation of key fields after reflective loading. The generator's
 * output root is a static field that each run points at JUnit's temporary directory.
 */
package matrix.boot.jdbc.orm.mybatis.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import matrix.boot.jdbc.orm.mybatis.dto.GenerateDto;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateMybatisCodeUtilTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so generated files
     * never mix between the two tests.
     */
    @TempDir
    Path projectPath;

    /**
     * Generates two tables into PROJECT_PATH/demo, compiles the Java against the test classpath and
     * returns a loader of the compiled classes.
     */
    private ClassLoader generateAndCompile(String database, boolean enableKeyToString, String keySuffix) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // the generator can reopen it by URL. DATABASE_TO_LOWER keeps table and column names
        // lowercase. Each test passes its own database name, so the create statements never meet
        // existing tables.
        String url = "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
        // The try-with-resources closes the connection before generation starts. The tables
        // survive because of DB_CLOSE_DELAY.
        try (Connection connection = DriverManager.getConnection(url, "sa", "");
             Statement statement = connection.createStatement()) {
            statement.execute("create table t_user_info (id bigint primary key, user_name varchar(64), dept_id bigint, create_time timestamp)");
            statement.execute("create table t_dept (id bigint primary key, dept_name varchar(64))");
        }
        // PROJECT_PATH is static, so it must be set before generate, and every run overwrites it.
        GenerateMybatisCodeUtil.PROJECT_PATH = projectPath.toString();
        GenerateMybatisCodeUtil.generate(new GenerateDto().setUrl(url).setUsername("sa").setPassword("")
                .setModuleName("demo").setPackageName("com.example.demo").setTablePrefix("t_")
                .setEnableKeyToString(enableKeyToString).setKeySuffix(keySuffix), "t_user_info", "t_dept");

        // Compiling against the test's own classpath resolves the framework, MyBatis and Spring
        // types that the generated code imports.
        List<String> args = new ArrayList<>(Arrays.asList("-classpath", System.getProperty("java.class.path"),
                "-d", projectPath.resolve("classes").toString()));
        // Files.walk returns a stream holding open directory handles, so it is closed by
        // try-with-resources.
        try (Stream<Path> walk = Files.walk(projectPath.resolve("demo/src/main/java"))) {
            args.addAll(walk.filter(path -> path.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList()));
        }
        // The compiler's run returns 0 only when every source compiled. A non-zero value means the
        // generated code is broken. getSystemJavaCompiler needs a JDK, not a bare JRE.
        assertThat(ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0]))).isZero();
        // The test class loader is the parent, so loaded classes share framework types such as
        // Jackson annotations with the test.
        return new URLClassLoader(new URL[]{projectPath.resolve("classes").toUri().toURL()}, getClass().getClassLoader());
    }

    @Test
    void generatesNineFilesPerTableThatCompile() throws Exception {
        // Key-to-string is off and there is no key suffix, so this checks only default output.
        generateAndCompile("generate", false, null);
        Path java = projectPath.resolve("demo/src/main/java/com/example/demo");
        // The t_ prefix is stripped and the rest is camel-cased, so t_user_info becomes UserInfo
        // and t_dept becomes Dept.
        for (String name : new String[]{"UserInfo", "Dept"}) {
            assertThat(java.resolve("entity/" + name + "Entity.java")).exists();
            assertThat(java.resolve("mapper/" + name + "Mapper.java")).exists();
            assertThat(java.resolve("service/" + name + "Service.java")).exists();
            assertThat(java.resolve("service/impl/" + name + "ServiceImpl.java")).exists();
            assertThat(java.resolve("controller/" + name + "Controller.java")).exists();
            assertThat(java.resolve("dto/" + name + "Dto.java")).exists();
            assertThat(java.resolve("vo/" + name + "QueryVo.java")).exists();
            assertThat(java.resolve("vo/" + name + "SaveVo.java")).exists();
            assertThat(projectPath.resolve("demo/src/main/resources/mapper/" + name + "Mapper.xml")).exists();
        }
        // The class name UserInfo is expected to map to the kebab-case path /user-info.
        assertThat(java.resolve("controller/UserInfoController.java")).content().contains("@RequestMapping(\"/user-info\")");
        assertThat(projectPath.resolve("demo/src/main/resources/mapper/UserInfoMapper.xml")).content()
                .contains("namespace=\"com.example.demo.mapper.UserInfoMapper\"")
                .contains("<result column=\"user_name\" property=\"userName\"/>");
    }

    @Test
    void keyAndKeySuffixFieldsSerialiseAsStrings() throws Exception {
        // With key-to-string on and suffix "Id", both the primary key id and dept_id (ending in
        // Id) should be written as JSON strings.
        ClassLoader loader = generateAndCompile("keyToString", true, "Id");
        Class<?> dtoClass = loader.loadClass("com.example.demo.dto.UserInfoDto");
        Object dto = dtoClass.getConstructor().newInstance();
        // Setters are found by exact parameter type, so this also checks that the generated fields
        // are Long.
        dtoClass.getMethod("setId", Long.class).invoke(dto, 1L);
        dtoClass.getMethod("setDeptId", Long.class).invoke(dto, 2L);
        dtoClass.getMethod("setUserName", String.class).invoke(dto, "tom");
        // Serialising with a plain ObjectMapper means any string conversion must come from
        // annotations in the generated DTO. The quoted "1" and "2" show the Long values became
        // strings, while userName stays an ordinary string.
        assertThat(new ObjectMapper().writeValueAsString(dto))
                .contains("\"id\":\"1\"", "\"deptId\":\"2\"", "\"userName\":\"tom\"");
    }
}
