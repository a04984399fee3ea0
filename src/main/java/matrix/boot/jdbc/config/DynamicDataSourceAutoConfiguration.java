package matrix.boot.jdbc.config;

/**
 * Stand-in: the data source configuration of the wider program, named by MybatisPlusAutoConfiguration
 * only to order itself after it. This library holds none.
 */
public class DynamicDataSourceAutoConfiguration {
}
