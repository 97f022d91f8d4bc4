/*
 * Builds a case-insensitive dictionary holding a text, a date and a number, then prints three
 * evaluated expressions: a conditional with date formatting, upper-casing joined with zero
 * padding, and a split list joined again.
 */
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

public class Example
{
    public static void main(String[] args) throws Exception
    {
        ExpressionDictionary dic = new ExpressionDictionary();
        dic.put("[status]", "open");
        dic.put("[date]", ExpressionUtils.dateSerial(2024, 3, 15));
        dic.put("[amount]", 1250.5);

        System.out.println(ExpressionParser.EvalAsString("IIF(ISEQUAL([status], 'open'), 'since ' & TOSTRING([date], 'dd.MM.yyyy'), '-')", dic));
        // [Status] still finds the entry because keys are lower-cased.
        System.out.println(ExpressionParser.EvalAsString("UCASE([Status]) & ' / ' & PADLEFT(CINT([amount]), '0', 6)", dic));
        System.out.println(ExpressionParser.EvalAsString("JOIN(', ', SPLIT('red;green;blue', ';'))", dic));
    }
}
