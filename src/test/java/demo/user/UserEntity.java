/*
 * Row of t_user used by the tests.
 */
package demo.user;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@TableName("t_user")
public class UserEntity {
    private Long id;
    private String userName;
    private String deptId;
    /**
     * Filled on insert by the application's MetaObjectHandler, so inserts need not set it.
     */
    @TableField(fill = FieldFill.INSERT)
    private Date createTime;
    /**
     * Optimistic-lock version; in the tests, an update from a stale copy changes no rows.
     */
    @Version
    private Integer version;
}
