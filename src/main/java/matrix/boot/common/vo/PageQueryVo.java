/*
 * Paged query request: a page number, a page size, and sorts applied in list order.
 */
package matrix.boot.common.vo;

import java.util.List;

import lombok.Data;

/**
 * 分页查询参数
 */
@Data
public class PageQueryVo {
    /**
     * 页码
     */
    private long page;
    /**
     * 每页条数
     */
    private long pageSize;
    /**
     * 排序，按给出的顺序
     */
    private List<Sort> sorts;

    /**
     * The page converters turn prop into a snake_case column, so deptId sorts by dept_id.
     */
    @Data
    public static class Sort {
        /**
         * 排序属性，lowerCamel
         */
        private String prop;
        /**
         * 是否升序
         */
        private Boolean asc;
    }
}
