/*
 * Builds a MyBatis-Plus Page from a PageQueryVo's page number and size, then adds one order item
 * per usable sort entry, mapping each camel-case property to an underscore column name.
 */
package matrix.boot.jdbc.orm.mybatis.convert;

import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.common.base.CaseFormat;

import matrix.boot.common.utils.StringUtil;
import matrix.boot.common.vo.PageQueryVo;

import org.springframework.util.CollectionUtils;

import java.util.regex.Pattern;

public class PageRequestConvert {

    private static final Pattern COLUMN_PATTERN = Pattern.compile("[a-zA-Z0-9._`]+");

    public static <T> Page<T> convert(PageQueryVo queryVo, Class<T> tClass) {
        Page<T> page = new Page<>(queryVo.getPage(), queryVo.getPageSize());
        if (CollectionUtils.isEmpty(queryVo.getSorts())) {
            return page;
        }

        queryVo.getSorts().forEach(sort -> {
            if (StringUtil.isEmpty(sort.getProp())) {
                return;
            }
            // For example, prop "createTime" becomes column "create_time".
            String column = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, sort.getProp());
            // Entries whose converted name holds characters other than letters, digits, dot,
            // underscore or backtick are dropped rather than ordered.
            if (!COLUMN_PATTERN.matcher(column).matches()) {
                return;
            }
            OrderItem orderItem = sort.getAsc() ? OrderItem.asc(column)
                    : OrderItem.desc(column);
            page.addOrder(orderItem);
        });
        return page;
    }
}
