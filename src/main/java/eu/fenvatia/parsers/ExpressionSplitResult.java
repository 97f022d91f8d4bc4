/*
 * Holds the inner and outer parts from splitting an expression.
 */
package eu.fenvatia.parsers;

public class ExpressionSplitResult
{
    public String InnerExpression;
    public String OuterExpression;
}
