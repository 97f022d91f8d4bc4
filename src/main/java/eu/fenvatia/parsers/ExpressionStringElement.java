/*
 * Parse-tree node for a string literal that collects its characters one at a time through append
 * and remembers its quote character, single quote by default; getValue builds a new String on each
 * call.
 */
package eu.fenvatia.parsers;

public class ExpressionStringElement extends ExpressionElement
{
    private char quotationChar = '\'';
    private StringBuilder value = new StringBuilder();

    public char getQuotationChar()
    {
        return quotationChar;
    }

    public void setQuotationChar(char quotationChar)
    {
        this.quotationChar = quotationChar;
    }

    public void append(char c)
    {
        value.append(c);
    }

    public String getValue()
    {
        return value.toString();
    }
}
