/*
 * Answers come from static fields; askedAuthorities keeps the last argument so a test can check
 * which authorities reached the service.
 */
package demo;

import java.util.List;
import java.util.Map;

import matrix.boot.jdbc.orm.mybatis.dto.DataPermissionDto;
import matrix.boot.jdbc.orm.mybatis.service.DataPermissionService;

/**
 * The service named in matrix.jdbc.mybatis.data-permission-service; the library creates it, so tests
 * set its answers statically.
 */
public class DemoPermissionService extends DataPermissionService {
    public static List<List<DataPermissionDto>> normal;
    public static Map<String, List<String>> special;
    public static boolean allowAll;
    public static String[] askedAuthorities;

    @Override
    public List<List<DataPermissionDto>> getNormalDataPermission(String[] authorities) {
        askedAuthorities = authorities;
        return normal;
    }

    @Override
    public List<String> getSpecialDataPermission(String mapperId) {
        // Answers are looked up by mapper statement id, and an id not in the map yields null.
        return special.get(mapperId);
    }

    @Override
    public boolean allowQueryAll() {
        return allowAll;
    }
}
