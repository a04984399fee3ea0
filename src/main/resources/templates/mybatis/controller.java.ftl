package ${package.Controller};

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import ${package.Entity}.${entity};
import ${package.Service}.${table.serviceName};
import ${package.Parent}.dto.${javaName}Dto;
import ${package.Parent}.vo.${javaName}QueryVo;
import ${package.Parent}.vo.${javaName}SaveVo;
import matrix.boot.common.dto.PageResultDto;
import matrix.boot.jdbc.orm.mybatis.convert.PageRequestConvert;
import matrix.boot.jdbc.orm.mybatis.convert.PageResultConvert;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * ${table.comment!} Controller
 *
 * @author ${author}
 * @since ${date}
 */
@RestController
@RequestMapping("/${controllerMappingHyphen}")
public class ${table.controllerName} {

    @Autowired
    private ${table.serviceName} ${varName}Service;

    /**
     * Page query; the query's non-null fields are equality conditions.
     */
    @PostMapping("/page")
    public PageResultDto<${javaName}Dto> page(@RequestBody ${javaName}QueryVo queryVo) {
        ${entity} condition = new ${entity}();
        BeanUtils.copyProperties(queryVo, condition);
        return PageResultConvert.convert(${varName}Service.page(PageRequestConvert.convert(queryVo, ${entity}.class),
                Wrappers.query(condition)), ${javaName}Dto.class);
    }

    @PostMapping
    public boolean save(@RequestBody ${javaName}SaveVo saveVo) {
        ${entity} entity = new ${entity}();
        BeanUtils.copyProperties(saveVo, entity);
        return ${varName}Service.saveOrUpdate(entity);
    }
}
