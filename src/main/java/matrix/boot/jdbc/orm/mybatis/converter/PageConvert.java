/*
 * Converts between the common paging types and MyBatis-Plus pages. paramsConvert turns a page
 * query into a Page, adding one order item for each usable sort, and resultConvert copies each
 * record of a result page into a new instance of the target class.
 */
package matrix.boot.jdbc.orm.mybatis.converter;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.common.base.CaseFormat;

import java.util.ArrayList;

import matrix.boot.common.dto.PageResultDto;
import matrix.boot.common.exception.ServiceException;
import matrix.boot.common.utils.StringUtil;
import matrix.boot.common.vo.PageQueryVo;

import org.springframework.beans.BeanUtils;
import org.springframework.util.CollectionUtils;

public class PageConvert {

    public static <T> Page<T> paramsConvert(PageQueryVo queryVo, Class<T> tClass) {
        Page<T> page = new Page<>(queryVo.getPage(), queryVo.getPageSize());

        if (CollectionUtils.isEmpty(queryVo.getSorts())) {
            return page;
        }

        queryVo.getSorts().forEach(sort -> {
            if (StringUtil.isEmpty(sort.getProp())) {
                return;
            }
            // Every character other than a letter, digit, dot or underscore is stripped; a prop
            // made only of such characters ends up empty and is skipped.
            String prop = sort.getProp().replaceAll("[^a-zA-Z0-9._]+", "");
            if (StringUtil.isEmpty(prop)) {
                return;
            }
            // The camel-case property becomes a snake-case column, e.g. "createTime" gives
            // "create_time" and "user.createTime" gives "user.create_time".
            String column = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, prop);
            OrderItem orderItem = sort.getAsc() ? OrderItem.asc(column)
                    : OrderItem.desc(column);
            page.addOrder(orderItem);
        });

        return page;
    }

    public static <T, S> PageResultDto<T> resultConvert(IPage<S> data, Class<T> tClass) {
        PageResultDto<T> result = new PageResultDto<>();
        result.setCount(data.getTotal());

        // With a total of zero this method never sets the list, and only the count is filled in.
        if (data.getTotal() > 0) {
            result.setList(new ArrayList<>());
            data.getRecords().forEach(item -> {
                try {
                    // Each record needs a fresh target built with its no-argument constructor;
                    // properties are then copied by matching name. Any failure stops the whole
                    // conversion with a ServiceException.
                    T t = tClass.newInstance();
                    BeanUtils.copyProperties(item, t);
                    result.getList().add(t);
                } catch (Exception e) {
                    throw new ServiceException(e);
                }
            });
        }

        return result;
    }

}
