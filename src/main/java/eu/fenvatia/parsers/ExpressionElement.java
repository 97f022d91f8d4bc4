/*
 * Base parse-tree node holding a raw, mutable list of child elements.
 */
package eu.fenvatia.parsers;

import java.util.ArrayList;

public class ExpressionElement
{
    private ArrayList childElements = new ArrayList();

    public ArrayList getChildElements()
    {
        return childElements;
    }
}
