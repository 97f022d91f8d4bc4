/*
 * Parse-tree node for a number that keeps both the source text and a double; the two setters are
 * independent, so callers keep them consistent.
 */
package eu.fenvatia.parsers;

public class ExpressionNumericElement extends ExpressionElement
{
    private String stringValue = "";
    private double value;

    public String getStringValue()
    {
        return stringValue;
    }

    public void setStringValue(String stringValue)
    {
        this.stringValue = stringValue;
    }

    public double getValue()
    {
        return value;
    }

    public void setValue(double value)
    {
        this.value = value;
    }
}
