package ${package.Parent}.vo;

<#list fieldImportPackages as pkg>
import ${pkg};
</#list>
import lombok.Data;
import lombok.EqualsAndHashCode;
import matrix.boot.common.vo.PageQueryVo;

/**
 * ${table.comment!} page query
 *
 * @author ${author}
 * @since ${date}
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ${javaName}QueryVo extends PageQueryVo {
<#list table.fields as field>

    private ${field.propertyType} ${field.propertyName};
</#list>
}
