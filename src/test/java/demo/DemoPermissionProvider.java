/*
 * Test provider bean whose answers come from public fields the tests set; askedFields records the
 * fields the last annotated call asked for.
 */
package demo;

import java.util.List;

import matrix.boot.jdbc.orm.mybatis.dto.DataPermissionDto;
import matrix.boot.jdbc.orm.mybatis.provider.DataPermissionProvider;

import org.springframework.stereotype.Component;

/**
 * The application's provider; tests set what it answers.
 */
@Component
public class DemoPermissionProvider extends DataPermissionProvider {
    public List<List<DataPermissionDto>> groups;
    public boolean allowAll;
    public List<String> askedFields;

    @Override
    public List<List<DataPermissionDto>> getDataPermission(List<String> fields) {
        askedFields = fields;
        // A null group list makes the provider throw; the tests expect such a failure to leave the
        // query with no rows.
        if (groups == null) {
            throw new IllegalStateException("no permission source");
        }
        return groups;
    }

    @Override
    public boolean allowQueryAll() {
        return allowAll;
    }
}
