/*
 * Marker type whose shared INVALID_FUNCTION instance signals an unrecognized function.
 */
package eu.fenvatia.parsers;

public class ExpressionNull
{
    public static final ExpressionNull INVALID_FUNCTION = new ExpressionNull();
}
