package ${package.Parent}.dto;

<#list fieldImportPackages as pkg>
import ${pkg};
</#list>
<#if enableKeyToString>
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
</#if>
import lombok.Data;

/**
 * ${table.comment!} Dto
 *
 * @author ${author}
 * @since ${date}
 */
@Data
public class ${javaName}Dto {
<#list table.fields as field>

    <#if enableKeyToString && (field.keyFlag || (keySuffix?? && field.propertyName?ends_with(keySuffix)))>
    @JsonSerialize(using = ToStringSerializer.class)
    </#if>
    private ${field.propertyType} ${field.propertyName};
</#list>
}
