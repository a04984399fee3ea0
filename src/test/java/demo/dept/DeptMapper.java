/*
 * Mapper for DeptEntity; its package, demo.dept, is the key DynamicDataSourceTest routes to its
 * own database.
 */
package demo.dept;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DeptMapper extends BaseMapper<DeptEntity> {
}
