/*
 * Turns a MyBatis-Plus result page into a PageResultDto, copying the total and, only when it is
 * positive, each record's matching bean properties into a new instance of the target class.
 */
package matrix.boot.jdbc.orm.mybatis.convert;

import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.ArrayList;

import matrix.boot.common.dto.PageResultDto;
import matrix.boot.common.exception.ServiceException;

import org.springframework.beans.BeanUtils;

public class PageResultConvert {

    public static <T, S> PageResultDto<T> convert(IPage<S> data, Class<T> tClass) {
        PageResultDto<T> result = new PageResultDto<>();
        result.setCount(data.getTotal());
        if (data.getTotal() > 0) {
            result.setList(new ArrayList<>());
            data.getRecords().forEach(item -> {
                try {
                    T t = tClass.newInstance();
                    BeanUtils.copyProperties(item, t);
                    result.getList().add(t);
                } catch (Exception e) {
                    // Any failure creating or copying an item aborts the whole conversion as a
                    // ServiceException.
                    throw new ServiceException(e);
                }
            });
        }
        return result;
    }
}
