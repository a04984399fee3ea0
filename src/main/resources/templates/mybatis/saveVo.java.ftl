package ${package.Parent}.vo;

<#list fieldImportPackages as pkg>
import ${pkg};
</#list>
import lombok.Data;

/**
 * ${table.comment!} save
 *
 * @author ${author}
 * @since ${date}
 */
@Data
public class ${javaName}SaveVo {
<#list table.fields as field>

    private ${field.propertyType} ${field.propertyName};
</#list>
}
