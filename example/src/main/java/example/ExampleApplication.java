/*
 * Spring Boot application with one runner bean that uses only inherited BookMapper methods, once
 * the context is up, against whatever database the application configures.
 */
package example;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Inserts a few books, runs a paged query and prints the rows and the total.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public CommandLineRunner run(BookMapper bookMapper) {
        return args -> {
            String[] titles = {"Dune", "Emma", "Ulysses", "Beloved", "Middlemarch"};
            for (int i = 0; i < titles.length; i++) {
                // Ids are set by hand as the index plus one, so the five titles get ids 1 to 5 in
                // array order.
                bookMapper.insert(new Book().setId(i + 1L).setBookTitle(titles[i]));
            }
            // Page 1 of size 3 with a null wrapper means no conditions: at most three rows come
            // back, while the total counts every row in the table.
            Page<Book> page = bookMapper.selectPage(new Page<>(1, 3), null);
            page.getRecords().forEach(book -> System.out.println(book.getId() + " " + book.getBookTitle()));
            System.out.println("total: " + page.getTotal());
        };
    }
}
