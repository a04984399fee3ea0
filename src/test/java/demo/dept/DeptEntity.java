/*
 * Row of the t_dept table; chained setters return the entity.
 */
package demo.dept;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@TableName("t_dept")
public class DeptEntity {
    private Long id;
    private String deptName;
}
