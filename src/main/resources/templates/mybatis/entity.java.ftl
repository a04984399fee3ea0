package ${package.Entity};

<#list table.importPackages as pkg>
import ${pkg};
</#list>
<#if swagger>
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
</#if>
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * ${table.comment!}
 *
 * @author ${author}
 * @since ${date}
 */
@Getter
@Setter
@Accessors(chain = true)
@TableName("${table.name}")
<#if swagger>
@ApiModel(value = "${entity}", description = "${table.comment!}")
</#if>
public class ${entity}<#if superEntityClass??> extends ${superEntityClass}</#if> {
<#list table.fields as field>

    <#if swagger>
    @ApiModelProperty("${field.comment!}")
    </#if>
    <#if field.keyFlag>
    @TableId(value = "${field.annotationColumnName}", type = IdType.${idType})
    <#else>
    @TableField("${field.annotationColumnName}")
    </#if>
    private ${field.propertyType} ${field.propertyName};
</#list>
}
