/*
 * Mapper for Book whose inherited BaseMapper methods do every insert and query.
 */
package example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BookMapper extends BaseMapper<Book> {
}
