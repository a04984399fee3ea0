package matrix.boot.common.dto;

import java.util.List;

import lombok.Data;

/**
 * 分页结果
 */
@Data
public class PageResultDto<T> {
    /**
     * 总条数
     */
    private long count;
    /**
     * 当前页数据
     */
    private List<T> list;
}
