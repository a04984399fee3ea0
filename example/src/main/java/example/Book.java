/*
 * Row of the book table; chained setters return the book, so a row builds in one expression.
 */
package example;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@TableName("book")
public class Book {
    private Long id;
    private String bookTitle;
}
