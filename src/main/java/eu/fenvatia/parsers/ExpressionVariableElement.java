/*
 * Parse-tree node for a variable reference, storing its name, empty until set.
 */
package eu.fenvatia.parsers;

public class ExpressionVariableElement extends ExpressionElement
{
    private String fieldName = "";

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }
}
