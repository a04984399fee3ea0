/*
 * Test application whose package, demo, is the auto-configuration package scanned for mappers; it
 * supplies the MetaObjectHandler that stamps createTime on inserts.
 */
package demo;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;

import java.util.Date;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The application the tests start, using the library as its users do.
 */
@SpringBootApplication
public class DemoApplication {

    @Bean
    public MetaObjectHandler metaObjectHandler() {
        return new MetaObjectHandler() {
            @Override
            public void insertFill(MetaObject metaObject) {
                // Strict fill sets createTime to now only when the field is still null and typed
                // Date.
                strictInsertFill(metaObject, "createTime", Date.class, new Date());
            }

            // Nothing is filled on update, so createTime keeps its insert value.
            @Override
            public void updateFill(MetaObject metaObject) {
            }
        };
    }
}
