/*
 * Parse-tree node holding a function name, empty until set, and an exception that callers can
 * attach to the node with setException.
 */
package eu.fenvatia.parsers;

public class ExpressionFunctionElement extends ExpressionElement
{
    private String functionName = "";
    private Exception exception;

    public String getFunctionName()
    {
        return functionName;
    }

    public void setFunctionName(String functionName)
    {
        this.functionName = functionName;
    }

    public void setException(Exception exception)
    {
        this.exception = exception;
    }
}
