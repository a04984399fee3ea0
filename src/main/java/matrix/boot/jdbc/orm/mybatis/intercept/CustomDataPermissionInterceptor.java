/*
 * Adds data permission conditions to SELECT statements that MyBatis-Plus hands to this
 * interceptor, covering union-style set operations as well as plain selects. processSelect gathers
 * the top-level selects and passes them to setWhereForSelect. That method walks the whole parse
 * tree to collect every PlainSelect and builds a table-to-alias map from them. It then gets
 * condition groups either from CustomDataPermissionHandler or from a DataPermissionService, and
 * hands everything to the handler. The service field, fixed at construction, decides which source
 * is used for every query.
 */
package matrix.boot.jdbc.orm.mybatis.intercept;

import com.baomidou.mybatisplus.extension.plugins.inner.DataPermissionInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.boot.jdbc.orm.mybatis.dto.DataPermissionDto;
import matrix.boot.jdbc.orm.mybatis.enums.DataPermissionOperateEnum;
import matrix.boot.based.utils.AnnotationUtil;
import matrix.boot.common.exception.ServiceException;
import matrix.boot.common.utils.StringUtil;
import matrix.boot.jdbc.orm.mybatis.annotation.DataPermission;
import matrix.boot.jdbc.orm.mybatis.handler.CustomDataPermissionHandler;
import matrix.boot.jdbc.orm.mybatis.service.DataPermissionService;

import net.sf.jsqlparser.parser.Node;
import net.sf.jsqlparser.parser.SimpleNode;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SetOperationList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 自定义的数据权限拦截器<br>
 * 只允许select的拦截，同时无法及时通知用户SQL解析失败的情况
 *
 * @see com.baomidou.mybatisplus.extension.plugins.inner.DataPermissionInterceptor 使用mybatisplus的拦截器
 */
public class CustomDataPermissionInterceptor extends DataPermissionInterceptor {

    private final static Logger log = LoggerFactory.getLogger(CustomDataPermissionInterceptor.class);

    //自己的处理逻辑
    private final CustomDataPermissionHandler handler = new CustomDataPermissionHandler();
    /**
     * When null, normal conditions come from CustomDataPermissionHandler.getDataPermission() and
     * special conditions are passed on as null rather than as a list.
     */
    private final DataPermissionService dataPermissionService;

    /**
     * Without a service, the conditions are the current thread's, set by the data permission aspect.
     */
    public CustomDataPermissionInterceptor() {
        this.dataPermissionService = null;
    }

    public CustomDataPermissionInterceptor(Class<? extends DataPermissionService> dataPermissionServiceClass) {
        try {
            // Needs an accessible no-argument constructor; any failure, including an exception
            // thrown by that constructor, is rethrown as ServiceException, so the interceptor is
            // never built without its service.
            this.dataPermissionService = dataPermissionServiceClass.newInstance();
        } catch (Exception e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * CustomDataPermissionInterceptor 只处理select
     *
     * @see com.baomidou.mybatisplus.extension.plugins.inner.DataPermissionInterceptor#intercept(org.apache.ibatis.plugin.Invocation)
     * 里面包含了update和delete的处理
     */
    @Override
    protected void processSelect(Select select, int index, String sql, Object object) {
        SelectBody selectBody = select.getSelectBody();
        if (selectBody instanceof PlainSelect) {
            // The last argument is cast to String and used as the mapper id for annotation and
            // service lookups.
            setWhereForSelect(Collections.singletonList((PlainSelect) selectBody), (String) object);
        } else if (selectBody instanceof SetOperationList) {
            //添加对union, minus等表达式的支持
            //没有使用PlainSelect中的processSelectBody()处理select
            SetOperationList setOperationList = (SetOperationList) selectBody;
            // The cast requires every branch of the set operation to be a PlainSelect.
            List<PlainSelect> plainSelects = setOperationList.getSelects().stream().map(PlainSelect.class::cast)
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(plainSelects)) {
                setWhereForSelect(plainSelects, (String) object);
            }
        }
    }


    protected void setWhereForSelect(List<PlainSelect> plainSelects, String mapperId) {
        if (CollectionUtils.isEmpty(plainSelects)) {
            return;
        }
        //处理union之后的sql
        //1 找到顶层父Node
        //2 遍历全部子Node，收集其中的PlainSelect
        //3 通过PlainSelect实例即可获取join等表信息
        List<PlainSelect> allPlainSelects = new ArrayList<>();
        // Climbs from the first select's AST node to the root, then collects each PlainSelect
        // under it, so subqueries and the other union branches are found too; for "A UNION B",
        // both A and B come back even if only A were passed.
        nodeRecursion(allPlainSelects, findParentNode(plainSelects.get(0).getASTNode()));

        Map<String, String> aliasMap = parseAliasMap(allPlainSelects);
        // A service that allows querying all yields empty lists here, not null.
        List<List<DataPermissionDto>> normalDataPermission = this.dataPermissionService == null
                ? CustomDataPermissionHandler.getDataPermission()
                : this.getNormalDataPermission(mapperId, this.dataPermissionService);
        // Without a service, the handler receives null for special conditions; with one, it
        // receives at least an empty list.
        List<String> specialDataPermission = this.dataPermissionService == null ? null
                : this.getSpecialDataPermission(mapperId, this.dataPermissionService);
        //处理数据权限
        handler.processDataPermission(allPlainSelects, plainSelects, aliasMap,
                normalDataPermission, specialDataPermission);
    }


    //遍历node获取到顶层node
    private Node findParentNode(Node node) {
        // Recursion ends at the node with no parent, the root of the parsed statement.
        if (node.jjtGetParent() == null) {
            return node;
        } else {
            return findParentNode(node.jjtGetParent());
        }
    }

    //递归遍历所有子节点，收集其中的PlainSelect
    private void nodeRecursion(List<PlainSelect> plainSelects, Node node) {
        // Depth-first, adding a node's select before visiting its children, so outer selects
        // precede their subqueries in the list; parseTableAlias relies on this order.
        int size = node.jjtGetNumChildren();
        for (int i = 0; i < size; i++) {
            //Node的实现类 都是 SimpleNode
            SimpleNode simpleNode = (SimpleNode) node.jjtGetChild(i);
            Object value = simpleNode.jjtGetValue();
            if (value instanceof PlainSelect) {
                plainSelects.add((PlainSelect) value);
            }
            nodeRecursion(plainSelects, simpleNode);
        }
    }


    //获取所有的表与其别名
    private Map<String, String> parseAliasMap(List<PlainSelect> plainSelects) {
        if (CollectionUtils.isEmpty(plainSelects)) {
            return new HashMap<>();
        }
        try {
            //tableName
            List<String> tableNames = new ArrayList<>();
            // Outer selects come before their subqueries, and each select's FROM before its joins.
            for (PlainSelect plainSelect : plainSelects) {
                // Only real tables count, so derived tables and other FROM items are skipped;
                // toString gives forms such as "t_user", "t_user u" or "t_user AS u".
                if (plainSelect.getFromItem() instanceof Table) {
                    tableNames.add(plainSelect.getFromItem().toString());
                }
                if (!CollectionUtils.isEmpty(plainSelect.getJoins())) {
                    plainSelect.getJoins().forEach(join -> {
                        if (join.getRightItem() instanceof Table) {
                            tableNames.add(join.getRightItem().toString());
                        }
                    });
                }
            }
            return parseTableAlias(tableNames);
        } catch (Exception e) {
            log.error("parse sql alias error", e);
            return new HashMap<>();
        }
    }

    /**
     * 解析表别名信息
     *
     * @param tableNames 表名
     * @return 表名与别名的映射
     */
    private Map<String, String> parseTableAlias(List<String> tableNames) {
        Map<String, String> aliasMap = new HashMap<>();
        if (CollectionUtils.isEmpty(tableNames)) {
            return aliasMap;
        }
        tableNames.forEach(tableName -> {
            // Example: "t_user AS u" becomes "t_user u" and maps t_user to u. A bare "t_user" maps
            // to itself. The first alias of a table is kept, the one of the outermost select where
            // it is in scope.
            if (tableName.contains(" AS ")) {
                tableName = tableName.replace(" AS ", " ");
            }
            tableName = tableName.trim();
            String[] strings = tableName.split(" ");
            // The first token is the table name and the last the alias; for "db.t_user u" the key
            // is "db.t_user" and the value is "u".
            if (!StringUtil.isEmpty(strings[0])
                    && !StringUtil.isEmpty(strings[strings.length - 1])) {
                aliasMap.putIfAbsent(strings[0], strings[strings.length - 1]);
            }
        });
        return aliasMap;
    }

    /**
     * 获取常规数据权限配置结果
     */
    private List<List<DataPermissionDto>> getNormalDataPermission(String mapperId,
                                                                  DataPermissionService dataPermissionService) {
        //判断是否允许查询所有
        if (dataPermissionService.allowQueryAll()) {
            // Querying all means no normal condition groups.
            return new ArrayList<>();
        }
        // The annotation is looked up from the mapper id; a mapper without @DataPermission gets no
        // normal conditions.
        DataPermission dataPermission = AnnotationUtil.getAnnotation(mapperId, DataPermission.class);
        if (dataPermission == null) {
            return new ArrayList<>();
        }
        if (dataPermission.value().length == 0) {
            // An annotation with no authorities gets the always-false condition rather than being
            // treated as unrestricted.
            return foreverNoneDataCondition();
        }
        // Authorities from the annotation are passed as given; the service builds the condition
        // groups from them.
        return dataPermissionService.getNormalDataPermission(dataPermission.value());
    }

    /**
     * 获取自定义的数据权限配置结果
     */
    private List<String> getSpecialDataPermission(String mapperId,
                                                  DataPermissionService dataPermissionService) {
        //判断是否允许查询所有
        if (dataPermissionService.allowQueryAll()) {
            return new ArrayList<>();
        }
        // The special lookup is by mapper id alone and does not depend on @DataPermission.
        List<String> dataPermissions = dataPermissionService.getSpecialDataPermission(mapperId);
        if (CollectionUtils.isEmpty(dataPermissions)) {
            return new ArrayList<>();
        }
        // Empty entries are dropped so that only non-empty special conditions reach the handler.
        return dataPermissions.stream().filter(StringUtil::notEmpty).collect(Collectors.toList());
    }

    private static List<List<DataPermissionDto>> foreverNoneDataCondition() {
        List<DataPermissionDto> result = new ArrayList<>();
        // One group holding the single condition column "1" EQUAL value "0", which as SQL 1 = 0
        // matches no row.
        result.add(new DataPermissionDto().setColumn("1").setOperate(DataPermissionOperateEnum.EQUAL).setValue("0"));
        return Collections.singletonList(result);
    }
}
