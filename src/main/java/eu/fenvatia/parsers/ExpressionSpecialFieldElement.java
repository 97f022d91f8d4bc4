/*
 * Parse-tree node for a special field, storing its name, empty until set.
 */
package eu.fenvatia.parsers;

public class ExpressionSpecialFieldElement extends ExpressionElement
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
