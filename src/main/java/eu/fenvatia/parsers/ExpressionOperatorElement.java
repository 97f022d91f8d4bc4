/*
 * Parse-tree node storing an operator symbol as text, empty until set.
 */
package eu.fenvatia.parsers;

public class ExpressionOperatorElement extends ExpressionElement
{
    private String operator = "";

    public String getOperator()
    {
        return operator;
    }

    public void setOperator(String operator)
    {
        this.operator = operator;
    }
}
