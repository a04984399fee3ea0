/*
 * Builds a data-permission condition and injects it into parsed SELECT statements. Each inner list
 * of DTOs becomes one AND group, and the groups and any raw SQL conditions are joined with OR. The
 * condition replaces every placeholder equality found in the WHERE trees of all selects. Only if
 * no placeholder was found is it ANDed onto the WHERE of each union select. A thread-local holds
 * the per-thread condition lists, but processDataPermission works only on the lists passed to it.
 */
package matrix.boot.jdbc.orm.mybatis.handler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import matrix.boot.jdbc.orm.mybatis.dto.DataPermissionDto;
import matrix.boot.jdbc.orm.mybatis.enums.DataPermissionOperateEnum;
import matrix.boot.common.exception.ServiceException;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.util.cnfexpression.MultiAndExpression;
import net.sf.jsqlparser.util.cnfexpression.MultiOrExpression;

import org.springframework.util.CollectionUtils;

public class CustomDataPermissionHandler {

    /**
     * SQL里的数据权限占位条件，替换为数据权限条件
     */
    private static final String DATA_PERMISSION_PLACEHOLDER = "'{dataPermissionSql}' = '{dataPermissionSql}'";

    /**
     * 当前线程的数据权限条件，由切面设置并恢复
     */
    private static final ThreadLocal<List<List<DataPermissionDto>>> DATA_PERMISSION = new ThreadLocal<>();

    /**
     * Null clears the thread's conditions.
     */
    public static void setDataPermission(List<List<DataPermissionDto>> dataPermission) {
        // Removing the entry, instead of storing null, frees the thread's slot.
        if (dataPermission == null) {
            DATA_PERMISSION.remove();
        } else {
            DATA_PERMISSION.set(dataPermission);
        }
    }

    /**
     * Gives null when nothing has been set on this thread.
     */
    public static List<List<DataPermissionDto>> getDataPermission() {
        return DATA_PERMISSION.get();
    }

    /**
     * 处理数据权限
     *
     * @param allPlainSelects    所有SQL查询部分（包含最外层以及联合查询SQL）
     * @param unionPlainSelects  仅联合查询SQL查询部分
     * @param aliasMap           表别名映射
     * @param normalDataPermission 普通表的数据权限条件集合\需要转化为sql语句
     * @param specialDataPermission 特殊数据权限条件（SQL条件语句）
     */
    public void processDataPermission(List<PlainSelect> allPlainSelects,
                                      List<PlainSelect> unionPlainSelects,
                                      Map<String, String> aliasMap,
                                      List<List<DataPermissionDto>> normalDataPermission,
                                      List<String> specialDataPermission
    ) {
        if (CollectionUtils.isEmpty(allPlainSelects) && CollectionUtils.isEmpty(unionPlainSelects)) {
            return;
        }

        // A null result means there are no normal or special conditions, so the statements are
        // left unchanged.
        MultiOrExpression permissionExpression = parseDataPermissionExpression(aliasMap, normalDataPermission, specialDataPermission);
        if (permissionExpression == null) {
            return;
        }

        // One counter is shared with the recursive replacement, so it totals the placeholders
        // replaced across all selects.
        AtomicInteger count = new AtomicInteger(0);
        for (PlainSelect plainSelect : allPlainSelects) {
            // A WHERE that is the placeholder alone is replaced whole.
            if (plainSelect.getWhere() instanceof EqualsTo
                    && DATA_PERMISSION_PLACEHOLDER.equals(plainSelect.getWhere().toString())) {
                plainSelect.setWhere(permissionExpression);
                count.incrementAndGet();
            }
            // Also finds placeholders joined to other conditions, such as "a = 1 AND placeholder".
            replaceDataPermissionSql(plainSelect.getWhere(), permissionExpression, count);
        }

        // Once any placeholder has been replaced, the condition goes only where placeholders were
        // written, and union selects are not touched.
        if (count.get() > 0) {
            return;
        }

        for (PlainSelect plainSelect : unionPlainSelects) {
            // Fallback: each union select keeps its own WHERE and gets the condition ANDed onto
            // it.
            plainSelect.setWhere(buildExpression(plainSelect.getWhere(), permissionExpression));
        }
    }

    private MultiOrExpression parseDataPermissionExpression(Map<String, String> aliasMap,
                                                            List<List<DataPermissionDto>> normalDataPermission,
                                                            List<String> specialDataPermission) {
        // Returns null only when both inputs are empty; the caller treats null as "no permission".
        if (CollectionUtils.isEmpty(normalDataPermission) && CollectionUtils.isEmpty(specialDataPermission)) {
            return null;
        }

        List<Expression> orExpressions = new ArrayList<>();
        if (!CollectionUtils.isEmpty(normalDataPermission)) {
            for (List<DataPermissionDto> dataPermissions : normalDataPermission) {
                List<Expression> sonExpressions = new ArrayList<>();
                for (DataPermissionDto item : dataPermissions) {
                    parseExpression(sonExpressions, item, aliasMap);
                }
                // Example: groups [[dept = '1', status != '0'], [owner = '7']] plus the special
                // condition "a.x > 3" give (dept = '1' AND status != '0') OR (owner = '7') OR a.x
                // > 3.
                orExpressions.add(new MultiAndExpression(sonExpressions));
            }
        }

        if (!CollectionUtils.isEmpty(specialDataPermission)) {
            try {
                for (String dataPermission : specialDataPermission) {
                    // If any special string fails to parse, the whole build is aborted with a
                    // ServiceException that carries the parser's message.
                    orExpressions.add(CCJSqlParserUtil.parseCondExpression(dataPermission));
                }
            } catch (Exception e) {
                throw new ServiceException(e.getMessage(), e);
            }
        }

        return new MultiOrExpression(orExpressions);
    }

    /**
     * Adds at most one expression for the item to the group list. An operator that matches no
     * branch adds nothing.
     */
    private void parseExpression(List<Expression> expressions, DataPermissionDto item, Map<String, String> aliasMap) {
        if (DataPermissionOperateEnum.EQUAL.equals(item.getOperate())) {
            expressions.add(new EqualsTo(getColumn(item.getColumn(), aliasMap), getValue(item.getValue())));
        } else if (DataPermissionOperateEnum.NOT_EQUAL.equals(item.getOperate())) {
            expressions.add(new NotEqualsTo(getColumn(item.getColumn(), aliasMap), getValue(item.getValue())));
        } else if (DataPermissionOperateEnum.IS_NULL.equals(item.getOperate())
                || DataPermissionOperateEnum.NOT_NULL.equals(item.getOperate())) {
            IsNullExpression expression = new IsNullExpression();
            expression.setNot(DataPermissionOperateEnum.NOT_NULL.equals(item.getOperate()));
            expression.setLeftExpression(getColumn(item.getColumn(), aliasMap));
            expressions.add(expression);
        } else if (DataPermissionOperateEnum.LIKE.equals(item.getOperate())
                || DataPermissionOperateEnum.NOT_LIKE.equals(item.getOperate())) {
            LikeExpression expression = new LikeExpression();
            expression.setNot(DataPermissionOperateEnum.NOT_LIKE.equals(item.getOperate()));
            expression.setLeftExpression(getColumn(item.getColumn(), aliasMap));
            expression.setRightExpression(getValue(item.getValue()));
            expressions.add(expression);
        } else if (DataPermissionOperateEnum.IN.equals(item.getOperate())
                || DataPermissionOperateEnum.NOT_IN.equals(item.getOperate())) {
            ExpressionList values = getValues(item.getValue());
            // With no values, an IN allows no row, so the group gets a condition that matches nothing;
            // a NOT IN restricts nothing and is dropped.
            if (CollectionUtils.isEmpty(values.getExpressions())) {
                if (DataPermissionOperateEnum.IN.equals(item.getOperate())) {
                    // 1 = 0 is always false, so this AND group can match no row.
                    expressions.add(new EqualsTo(new LongValue(1), new LongValue(0)));
                }
                return;
            }
            InExpression expression = new InExpression(getColumn(item.getColumn(), aliasMap), values);
            expression.setNot(DataPermissionOperateEnum.NOT_IN.equals(item.getOperate()));
            expressions.add(expression);
        } else if (DataPermissionOperateEnum.BETWEEN.equals(item.getOperate())
                || DataPermissionOperateEnum.NOT_BETWEEN.equals(item.getOperate())) {
            List<Expression> values = getValues(item.getValue()).getExpressions();
            // With fewer than two values, no condition is added; values after the second are
            // ignored.
            if (CollectionUtils.isEmpty(values) || values.size() < 2) {
                return;
            }
            Between expression = new Between();
            expression.setNot(DataPermissionOperateEnum.NOT_BETWEEN.equals(item.getOperate()));
            expression.setLeftExpression(getColumn(item.getColumn(), aliasMap));
            expression.setBetweenExpressionStart(values.get(0));
            expression.setBetweenExpressionEnd(values.get(1));
            expressions.add(expression);
        }
    }

    /**
     * Only letters, digits, dots, underscores and backticks are kept. For a qualified name, only
     * the first segment is looked up in aliasMap, e.g. "user.dept_id" with {user -> u} gives
     * "u.dept_id". An unmapped prefix stays as it is.
     */
    private Column getColumn(String columnName, Map<String, String> aliasMap) {
        columnName = columnName.replaceAll("[^a-zA-Z0-9._`]+", "");
        if (columnName.contains(".")) {
            String[] strings = columnName.split("\\.");
            strings[0] = aliasMap.getOrDefault(strings[0], strings[0]);

            columnName = String.join(".", strings);
        }

        return new Column(columnName);
    }

    /**
     * A null value becomes SQL NULL, and a Date keeps its millisecond time as a timestamp.
     */
    private Expression getValue(Object value) {
        if (value == null) {
            return new NullValue();
        }

        if (value instanceof Date) {
            return new TimestampValue().withValue(new Timestamp(((Date) value).getTime()));
        }

        // Any other value is used as its string form, with backslashes removed first and each
        // single quote then escaped with a backslash, so O'Brien becomes O\'Brien.
        String val = String.valueOf(value);
        val = val.replace("\\", "")
                .replace("'", "\\'");
        return new StringValue(val);
    }

    /**
     * Anything that is not a non-empty List yields an empty list: an IN then matches nothing, and
     * the other callers add no condition.
     */
    private ExpressionList getValues(Object value) {
        ExpressionList result = new ExpressionList();

        if (!(value instanceof List)) {
            return result;
        }
        List<?> list = (List<?>) value;
        if (CollectionUtils.isEmpty(list)) {
            return result;
        }

        // The expression list is created only when there are items. Callers test it with
        // CollectionUtils.isEmpty, which also covers a list that was never set.
        result.setExpressions(new ArrayList<>());
        list.forEach(item ->
                result.getExpressions().add(getValue(item))
        );

        return result;
    }

    /**
     * Descends only through BinaryExpression children, such as AND and OR nodes; a placeholder
     * held inside any other kind of node is not reached. The root expression itself is not
     * replaced here, because the caller handles a WHERE that is only the placeholder. Every
     * placeholder found is replaced by the same condition instance.
     */
    private void replaceDataPermissionSql(Expression expression,
                                          MultiOrExpression permissionCondition,
                                          AtomicInteger count) {
        if (expression == null) {
            return;
        }
        if (!(expression instanceof BinaryExpression)) {
            return;
        }

        BinaryExpression binaryExpression = (BinaryExpression) expression;

        Expression leftExpression = binaryExpression.getLeftExpression();

        // A matching EqualsTo is swapped for the condition. Any other EqualsTo is not descended
        // into, since the else branch below is skipped for it.
        if (leftExpression instanceof EqualsTo) {
            if (DATA_PERMISSION_PLACEHOLDER.equals(leftExpression.toString())) {
                binaryExpression.setLeftExpression(permissionCondition);
                count.incrementAndGet();
            }
        } else if (leftExpression instanceof BinaryExpression) {
            replaceDataPermissionSql(leftExpression, permissionCondition, count);
        }

        Expression rightExpression = binaryExpression.getRightExpression();
        if (rightExpression instanceof EqualsTo) {
            if (DATA_PERMISSION_PLACEHOLDER.equals(rightExpression.toString())) {
                binaryExpression.setRightExpression(permissionCondition);
                count.incrementAndGet();
            }
        } else if (rightExpression instanceof BinaryExpression) {
            replaceDataPermissionSql(rightExpression, permissionCondition, count);
        }
    }

    private Expression buildExpression(Expression whereExpression, Expression dataPermissionExpression) {
        // A select with no WHERE gets the permission condition as its entire WHERE.
        if (whereExpression == null) {
            return dataPermissionExpression;
        }

        List<Expression> mainExpressions = new ArrayList<Expression>() {{
            add(whereExpression);
            add(dataPermissionExpression);
        }};

        // Example: a WHERE of "a.type = 2" becomes "a.type = 2 AND (permission condition)".
        return new MultiAndExpression(mainExpressions);
    }

}
