/*
 * JUnit 5 tests that run expressions end to end through the static Eval and EvalAsString entry
 * points, a parser instance and Parse. They check operators, field lookup, built-in functions,
 * conversions, dates, files, JSON dictionaries from a file and over HTTP, caller-defined
 * functions, auto-sense and expression splitting. Many cases share the three-entry dictionary from
 * dictionary() through eval(). autoSense flips a static switch and turns it off again in finally,
 * so other tests are not affected.
 */
package eu.fenvatia.parsers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

public class ExpressionParserTest
{
    /**
     * Covers the bracket, brace and angle key styles; the dictionary lower-cases each key, so
     * expressions may spell them in any case.
     */
    private static ExpressionDictionary dictionary()
    {
        ExpressionDictionary dic = new ExpressionDictionary();
        dic.put("[Name]", "Ann");
        dic.put("{City}", "Linz");
        dic.put("<Count>", 3.0);
        return dic;
    }

    private static Object eval(String expression) throws Exception
    {
        return ExpressionParser.Eval(expression, dictionary());
    }

    @Test
    public void evaluatesText() throws Exception
    {
        // Inside a quoted literal, a doubled quote of the same kind stands for one quote
        // character.
        assertEquals("it's \"x\"", eval("'it''s' & \" \"\"x\"\"\""));
        // Expects 3.0, so operators apply strictly left to right: (10 - 4) / 2 rather than 10 - 2.
        assertEquals(3.0, eval("10 - 4 / 2"));
        assertEquals("3", ExpressionParser.EvalAsString("1.5 * 2", null));
        assertEquals("Ann!", new ExpressionParser().eval("[name] & '!'", dictionary()));
        // Parse yields a root with number, operator and variable children, and the tree can be
        // evaluated later against a dictionary.
        ExpressionElement element = ExpressionParser.Parse("2 * <count>");
        assertEquals(3, element.getChildElements().size());
        assertEquals(6.0, ExpressionParser.Eval(element, dictionary()));
    }

    @Test
    public void operatorRules() throws Exception
    {
        assertEquals(3.0, eval("1 + 2"));
        // A leading minus binds to the number, both at the start and after an operator.
        assertEquals(-3.0, eval("-5 + 2"));
        assertEquals(-6.0, eval("2 * -3"));
        // When either side is text, + concatenates instead of adding.
        assertEquals("ab", eval("'a' + 'b'"));
        assertEquals("a1", eval("'a' + 1"));
        assertEquals(true, eval("Not ISEQUAL(1, 2)"));
        assertEquals("yes", eval("IIF(Not ISEQUAL([name], 'Ann'), 'no', 'y' & 'es')"));
    }

    @Test
    public void readsFieldsSpecialFieldsAndVariables() throws Exception
    {
        assertEquals("Ann Linz 3", eval("[NAME] & ' ' & {city} & ' ' & <count>"));
    }

    @Test
    public void missingFieldIsNull() throws Exception
    {
        // An unknown key evaluates to null, and UCASE treats it as empty.
        assertNull(eval("[missing]"));
        assertEquals("", eval("UCASE([missing])"));
    }

    @Test
    public void failureNamesLastKeyOnce()
    {
        // With no dictionary the field read fails, and the message must end with the key being
        // read and name it exactly once, which the indexOf and lastIndexOf check proves.
        Exception ex = assertThrows(Exception.class, () -> ExpressionParser.Eval("UCASE([name])", null));
        assertTrue(ex.getMessage().endsWith(" [LastKey := [name]]"), ex.getMessage());
        assertEquals(ex.getMessage().indexOf("LastKey"), ex.getMessage().lastIndexOf("LastKey"));
    }

    @Test
    public void textFunctions() throws Exception
    {
        assertEquals("ANN ann", eval("UCASE([name]) & ' ' & LCASE([name])"));
        assertEquals("ab|ef|cd", eval("LEFT('abc', 2) & '|' & RIGHT('def', 2) & '|' & MID('abcdef', 3, 2)"));
        // INSTR finds "b" at 5, INSTRREV finds the last "bc" at 5, and a miss gives 0, hence
        // "550".
        assertEquals("550", eval("INSTR(3, 'abcabc', 'B', 1) & INSTRREV('abcabc', 'bc') & INSTR(1, 'abc', 'x')"));
        assertEquals("007|7--", eval("PADLEFT('7', '0', 3) & '|' & PADRIGHT('7', '-', 3)"));
        assertEquals("a-c x_y", eval("REPLACE('abc', 'b', '-') & ' ' & REPLACECHARS('x.y', './', '_')"));
        assertEquals("axx|xxa|a", eval("TRIMSTART('xxaxx', 'x') & '|' & TRIMEND('xxaxx', 'x') & '|' & TRIM(' a ')"));
        assertEquals("b", eval("TEILSTRING('a||b||c', '||', 1)"));
        assertEquals("Hello Big World", eval("CAPITALIZE('hello big world', 1)"));
        assertEquals("ab-", eval("CHARRANGE('a1b2-C', 'a-z', '-')"));
        assertEquals("O''Neil", eval("SQLESCAPE(\"O'Neil\")"));
        assertEquals("A66", eval("CHR(65) & ASC('B')"));
        assertEquals(3, eval("LEN(123)"));
        assertEquals(true, eval("IIFAND(CONTAINS('Hello', 'ELL', 1), STARTSWITH('Hello', 'He'), ENDSWITH('Hello', 'LO', 1))"));
        // Without the ignore-case flag the match is case-sensitive.
        assertEquals(false, eval("CONTAINS('Hello', 'ELL')"));
        assertEquals("a b", eval("REPLACELOWLEVELCHARS('a' & CHR(9) & 'b', ' ')"));
        // Minor bumps index 1 and zeroes the rest; '2' is no part name, so it is read as index 2
        // and raised by 5.
        assertEquals("1.3.0.0 1-2-8", eval("INCREMENTVERSION('1.2.3.4', 'Minor') & ' ' & INCREMENTVERSION('1-2-3', '2', '-', 5)"));
    }

    @Test
    public void conditions() throws Exception
    {
        assertEquals("big", eval("IIF(IIFOPERATOR(<count>, '>=', 3), 'big', 'small')"));
        // 'TRUE' converts to true as text, so one true value is enough.
        assertEquals(true, eval("IIFOR(0, 'TRUE')"));
        assertEquals(false, eval("IIFAND(1, 0)"));
        assertEquals("ne", eval("IIFSTRCMP('a', 'A', 'eq', 'ne')"));
        assertEquals(true, eval("ISEQUAL('a', 'A', 1)"));
        assertEquals("none", eval("ISEMPTY([missing], 'none')"));
        assertEquals(true, eval("ISEMPTYSTRING('')"));
        // CINT fails on 'abc', TRYCATCH substitutes 0, and subtracting 1 gives -1.0.
        assertEquals(-1.0, eval("TRYCATCH(CINT('abc'), 0) - 1"));
        assertEquals("x", eval("ISNULL(NULLVALUE(), 'x')"));
        assertEquals("C", eval("SWITCH('closed', ARRAY('open', 'closed'), ARRAY('O', 'C'), '?')"));
        assertEquals("?", eval("SWITCH('new', ARRAY('open'), ARRAY('O'), '?')"));
    }

    @Test
    public void numbersAndConversions() throws Exception
    {
        assertEquals(3, eval("CINT('3.7')"));
        // CLNG keeps a value beyond the int range.
        assertEquals(12345678901L, eval("CLNG(12345678901)"));
        assertEquals(2.5, eval("PARSEDECIMAL('2.5')"));
        assertEquals(true, eval("ISNUMERIC('1.5')"));
        assertEquals(false, eval("ISNUMERIC('1,5x')"));
        assertEquals(7L, eval("INCREMENT(5, 2)"));
        assertEquals(6.0, eval("SUM(1, ARRAY(2, 3))"));
        assertEquals("FF", eval("TOHEX(255)"));
        assertArrayEquals(new Object[] { 1L, 3L, 5L }, (Object[]) eval("GETNUMBERRANGE(1, 5, 2)"));
    }

    @Test
    public void arrays() throws Exception
    {
        assertArrayEquals(new Object[] { "a", "b", "c" }, (Object[]) eval("SPLIT('a.b.c', '.')"));
        assertEquals("a-b-c", eval("JOIN('-', SPLIT('a.b.c', '.'))"));
        assertEquals("a,1", eval("JOIN(',', 'a', 1)"));
        assertEquals("A1", eval("CONCAT('A', 1)"));
        assertEquals(2, eval("COUNT(ARRAY(1, 2))"));
        assertArrayEquals(new Object[] { "x", "y" }, (Object[]) eval("DISTINCT(ARRAY('x', 'y', 'x'))"));
        assertEquals("b", eval("ELEMENTAT(ARRAY('a', 'b'), 1)"));
        assertEquals(true, eval("INARRAY(ARRAY(1, 2), 2)"));
        // Matches 'HIGH' to 'high' ignoring case and returns the 0-based index.
        assertEquals(1, eval("ENUMTOINT(ARRAY('low', 'high'), 'HIGH')"));
        assertEquals(true, eval("CONTAINS(ARRAY('a', 'b'), 'b')"));
        assertEquals("Ann", eval("VALUEOF([name])"));
    }

    @Test
    public void dates() throws Exception
    {
        // Month 14 rolls into February of the next year.
        assertEquals("2025-02-01 00:00:00", ExpressionUtils.convertToString(eval("DATESERIAL(2024, 14, 1)")));
        // One month after the 31st clamps to the last day of a leap-year February.
        assertEquals("29.02.2024", eval("TOSTRING(DATEADD(DATESERIAL(2024, 1, 31), 1, 'm'), 'dd.MM.yyyy')"));
        // 1.5 days adds one calendar day plus twelve hours to a date given as text.
        assertEquals("2024-02-01 12:00:00", ExpressionUtils.convertToString(eval("DATEADD('2024-01-31', 1.5, 'd')")));
        assertEquals("2024 3 15 10 20 30", eval("YEAR('2024-03-15 10:20:30') & ' ' & MONTH('2024-03-15') & ' ' & DAY('2024-03-15')"
                + " & ' ' & HOUR('2024-03-15 10:20:30') & ' ' & MINUTE('2024-03-15 10:20:30') & ' ' & SECOND('2024-03-15 10:20:30')"));
        // Non-lenient parsing rejects day 31 of February and returns the fallback.
        assertEquals("bad", eval("PARSEDATE('31.02.2024', 'dd.MM.yyyy', 'bad')"));
        assertEquals(2023, eval("CALCFISCALYEAR(PARSEDATE('01.03.2024', 'dd.MM.yyyy'), '2000-07-01')"));
        // TODAY(1) must be later than NOW() and sit at hour 0.
        Date today = (Date) eval("TODAY(1)");
        assertTrue(today.after((Date) eval("NOW()")));
        assertEquals(0, ExpressionUtils.hour(today));
    }

    @Test
    public void files(@TempDir Path dir) throws Exception
    {
        File file = dir.resolve("data.json").toFile();
        Files.writeString(file.toPath(), "12345");
        ExpressionDictionary dic = new ExpressionDictionary();
        dic.put("[path]", file.getPath());
        assertEquals(5L, ExpressionParser.Eval("GETFILESIZE([path])", dic));
        assertEquals(new Date(file.lastModified()), ExpressionParser.Eval("GETFILELASTMODIFIED([path])", dic));
        // Both separator styles are recognized; the extension keeps its dot and the directory
        // drops the trailing separator.
        assertEquals("a.b.txt|.txt|a.b|C:\\dir", eval("GETFILENAME('C:\\dir\\a.b.txt') & '|' & GETEXTENSION('/x/a.b.txt')"
                + " & '|' & GETFILENAMEWITHOUTEXTENSION('a.b.txt') & '|' & GETDIRECTORYNAME('C:\\dir\\a.b.txt')"));
    }

    @Test
    public void getDictionaryFromFileAndUrl(@TempDir Path dir) throws Exception
    {
        String json = "{\"Name\": \"Bob\", \"address\": {\"city\": \"Graz\"}, \"tags\": [1, \"x\"]}";
        Path file = dir.resolve("d.json");
        Files.writeString(file, json);
        ExpressionDictionary dic = (ExpressionDictionary) eval("GETDICTIONARY('" + file + "')");
        assertEquals("Bob", dic.get("NAME"));
        // Nested objects become dictionaries and arrays become Object[], with the JSON integer
        // kept as Integer 1.
        assertEquals("Graz", ((ExpressionDictionary) dic.get("address")).get("city"));
        assertArrayEquals(new Object[] { 1, "x" }, (Object[]) dic.get("tags"));

        // Port 0 lets the system pick a free loopback port; the handler answers 200 with the JSON
        // only when the Basic header matches, and otherwise 401 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/d", exchange ->
        {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean allowed = ("Basic " + java.util.Base64.getEncoder().encodeToString("user:pw".getBytes())).equals(auth);
            exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? body.length : -1);
            if (allowed)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/d";
            assertEquals("Bob", ((ExpressionDictionary) eval("GETDICTIONARY('" + url + "', 'user', 'pw')")).get("name"));
            // A rejected request must surface as an exception.
            assertThrows(Exception.class, () -> eval("GETDICTIONARY('" + url + "', 'user', 'wrong')"));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void callerFunctions() throws Exception
    {
        // The override supplies DOUBLE, and any other name returns INVALID_FUNCTION, which the
        // second assertion expects to evaluate to null.
        ExpressionParser parser = new ExpressionParser()
        {
            @Override
            protected Object virtualEvalFunc(ExpressionFunctionElement function, ExpressionDictionary dic, ArrayList parameters)
            {
                if (function.getFunctionName().equalsIgnoreCase("DOUBLE"))
                    return ExpressionUtils.convertToDouble(parameters.get(0)) * 2;
                return ExpressionNull.INVALID_FUNCTION;
            }
        };
        // DOUBLE(3.0) gives 6.0, and adding 1 gives 7.0.
        assertEquals(7.0, parser.eval("DOUBLE(<count>) + 1", dictionary()));
        assertNull(parser.eval("UNKNOWN(1)", dictionary()));
    }

    @Test
    public void autoSense() throws Exception
    {
        assertTrue(ExpressionParser.isExpression("UCASE('a')"));
        assertFalse(ExpressionParser.isExpression("plain text"));
        ExpressionParser.setEvalAutoSense(true);
        try
        {
            // With auto-sense on, text that is not an expression comes back unchanged, while a
            // real expression is still evaluated.
            assertEquals("Ann + 1", eval("Ann + 1"));
            assertEquals("Ann", eval("[name]"));
        }
        finally
        {
            ExpressionParser.setEvalAutoSense(false);
        }
    }

    @Test
    public void splitsAtArrayFunctions()
    {
        // The array-function call becomes the inner part, and the placeholder takes its place in
        // the outer text.
        ExpressionSplitResult res = ExpressionParser.splitExpression("'Total: ' & Sum([values])", ExpressionParser.ARRAY_FUNCTIONS, "<v>");
        assertEquals("Sum([values])", res.InnerExpression);
        assertEquals("'Total: ' & <v>", res.OuterExpression);
        // For ElementAt only its first argument is split out, leaving the call in the outer text.
        res = ExpressionParser.splitExpression("ElementAt([list], 2)", ExpressionParser.ARRAY_FUNCTIONS, "<v>");
        assertEquals("[list]", res.InnerExpression);
        assertEquals("ElementAt(<v>, 2)", res.OuterExpression);
    }

    @Test
    public void replacesVariables()
    {
        // Known keys are replaced whatever their case or bracket style; an unknown key stays as
        // written.
        assertEquals("Ann from Linz, [other]", ExpressionParser.replaceVariables("[Name] from {city}, [other]", dictionary()));
    }
}
