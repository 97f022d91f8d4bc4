/*
 * Static helpers behind the expression functions: type conversions plus string, array, condition,
 * date, path and file functions. The convertTo* methods are the shared base, and many other
 * helpers route loose input through convertToString, convertToDouble or convertToBool. isEqual,
 * iifOperator and enumToInt, and through it inArray, sswitch and incrementVersion, all compare
 * with compareValues, so they share one equality rule: numeric when both sides are Number,
 * otherwise by text. Only constants are held, each call creates its own SimpleDateFormat so no
 * formatter is shared between threads, and dates use the default time zone.
 */
package eu.fenvatia.parsers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.regex.Matcher;

public class ExpressionUtils
{
    /**
     * Used both to print dates in convertToString and to parse texts longer than ten characters in
     * convertToDate, so a printed date parses back to the same second.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * The index of each name is the version part it selects; incrementVersion matches these names
     * case-insensitively.
     */
    private static final String[] VERSION_PARTS = { "major", "minor", "build", "revision" };
    /**
     * Parallel to TIME_UNIT_MILLIS: the unit at index i is worth TIME_UNIT_MILLIS[i] milliseconds,
     * so both arrays must keep the same order and length.
     */
    private static final String[] TIME_UNITS = { "d", "h", "n", "s" };
    private static final long[] TIME_UNIT_MILLIS = { 86400000L, 3600000L, 60000L, 1000L };

    /**
     * Whole Double or Float values print without a fraction, so 3.0 gives "3" while 1.5 stays
     * "1.5"; infinities and NaN fall through to toString. Null becomes the empty string.
     */
    public static String convertToString(Object value)
    {
        if (value == null)
            return "";
        if (value instanceof Double || value instanceof Float)
        {
            double d = ((Number) value).doubleValue();
            if (d == Math.floor(d) && !Double.isInfinite(d))
                return String.valueOf((long) d);
        }
        if (value instanceof Date)
            return new SimpleDateFormat(DATE_TIME_FORMAT).format((Date) value);
        return value.toString();
    }

    /**
     * Null and blank text give 0, and Boolean maps to 1 or 0; any other text must parse as a
     * double or NumberFormatException is thrown.
     */
    public static double convertToDouble(Object value)
    {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return ((Boolean) value) ? 1 : 0;
        String text = convertToString(value).trim();
        return text.length() == 0 ? 0 : parseDouble(text);
    }

    /**
     * Fractions are truncated toward zero: both "3.7" and 3.7 give 3.
     */
    public static int convertToInt(Object value)
    {
        return value instanceof Number ? ((Number) value).intValue() : (int) convertToDouble(value);
    }

    /**
     * Same truncation as convertToInt, but values beyond the int range are kept.
     */
    public static long convertToLong(Object value)
    {
        return value instanceof Number ? ((Number) value).longValue() : (long) convertToDouble(value);
    }

    /**
     * Text is true only when it is "true" in any case or a non-zero number; "yes", blank text and
     * null give false rather than an exception, because isNumeric absorbs the parse failure.
     */
    public static boolean convertToBool(Object value)
    {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        String text = convertToString(value).trim();
        if (text.compareToIgnoreCase("true") == 0)
            return true;
        return isNumeric(text) && parseDouble(text) != 0;
    }

    /**
     * Null passes through. Text of ten characters or fewer is read as a date only, and longer text
     * as date and time; parsing is lenient, and text that cannot be parsed throws ParseException.
     */
    public static Date convertToDate(Object value) throws ParseException
    {
        if (value == null || value instanceof Date)
            return (Date) value;
        if (value instanceof Calendar)
            return ((Calendar) value).getTime();
        String text = convertToString(value).trim();
        return new SimpleDateFormat(text.length() > 10 ? DATE_TIME_FORMAT : "yyyy-MM-dd").parse(text);
    }

    public static boolean isNumberType(Object value)
    {
        return value instanceof Number;
    }

    /**
     * Anything Double.parseDouble accepts after trimming counts, so "1.5" is numeric and "1,5x" is
     * not.
     */
    public static boolean isNumeric(String s)
    {
        try
        {
            parseDouble(s);
            return true;
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
    }

    public static double parseDouble(String s)
    {
        return Double.parseDouble(s.trim());
    }

    public static int compareStrings(String a, String b, boolean ignoreCase)
    {
        return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
    }

    public static boolean[] getBoolArray(Object[] values)
    {
        boolean[] ret = new boolean[values.length];
        for (int i = 0; i < values.length; i++)
            ret[i] = convertToBool(values[i]);
        return ret;
    }

    /**
     * Copies values from index start onward into a new array of the given component type, and a
     * start past the end yields an empty array. Example: four values with start 1 give three
     * elements. Only String targets are converted; other elements are stored as they are and must
     * already fit the type.
     */
    public static Object[] getArray(Object[] values, int start, Class type)
    {
        Object[] ret = (Object[]) Array.newInstance(type, Math.max(values.length - start, 0));
        for (int i = 0; i < ret.length; i++)
            ret[i] = type == String.class ? convertToString(values[start + i]) : values[start + i];
        return ret;
    }

    /**
     * Returns the UTF-16 code of the first char; an empty string throws.
     */
    public static int asc(String s)
    {
        return s.charAt(0);
    }

    /**
     * The cast keeps only the low 16 bits of code.
     */
    public static String chr(int code)
    {
        return String.valueOf((char) code);
    }

    public static String lcase(String s)
    {
        return s.toLowerCase();
    }

    public static String ucase(String s)
    {
        return s.toUpperCase();
    }

    public static String trim(String s)
    {
        return s.trim();
    }

    /**
     * A length beyond the end of s returns the whole string.
     */
    public static String left(String s, int length)
    {
        return s.substring(0, Math.min(length, s.length()));
    }

    /**
     * Example: "def" with length 2 starts at index 1 and gives "ef".
     */
    public static String right(String s, int length)
    {
        return s.substring(s.length() - Math.min(length, s.length()));
    }

    /**
     * start is 1-based, and a negative length takes the rest of the string. Example: "abcdef", 3,
     * 2 gives from 2 and end 4, so "cd".
     */
    public static String mid(String s, int start, int length)
    {
        int from = Math.min(start - 1, s.length());
        return s.substring(from, length < 0 ? s.length() : Math.min(from + length, s.length()));
    }

    private static String fold(String s, boolean ignoreCase)
    {
        return ignoreCase ? s.toLowerCase() : s;
    }

    /**
     * Both start and the result are 1-based, and 0 means not found. Example: start 3 on "abcabc"
     * for "B" with ignoreCase searches "b" from index 2, finds 4 and returns 5.
     */
    public static int inStr(int start, String s, String find, boolean ignoreCase)
    {
        return fold(s, ignoreCase).indexOf(fold(find, ignoreCase), start - 1) + 1;
    }

    /**
     * start is the 1-based position where the match must end, and 0 or less means the end of s.
     * Example: "bc" in "abcabc" with start 0 searches back from index 4 and returns 5.
     */
    public static int inStrRev(String s, String find, int start, boolean ignoreCase)
    {
        int end = start <= 0 ? s.length() : start;
        return fold(s, ignoreCase).lastIndexOf(fold(find, ignoreCase), end - find.length()) + 1;
    }

    /**
     * Case folding uses toLowerCase on both sides.
     */
    public static boolean contains(String s, String part, boolean ignoreCase)
    {
        return fold(s, ignoreCase).contains(fold(part, ignoreCase));
    }

    public static boolean contains(Object[] values, String value, boolean ignoreCase)
    {
        return inArray(values, value, ignoreCase);
    }

    public static boolean startsWith(String s, String part, boolean ignoreCase)
    {
        return s.regionMatches(ignoreCase, 0, part, 0, part.length());
    }

    /**
     * A part longer than s gives a negative offset, which regionMatches treats as no match.
     */
    public static boolean endsWith(String s, String part, boolean ignoreCase)
    {
        return s.regionMatches(ignoreCase, s.length() - part.length(), part, 0, part.length());
    }

    /**
     * Only the first char of padChar is used, so it must be non-empty, and a string already at or
     * over totalLength comes back unchanged. Example: "7", "0", 3 adds two zeros and gives "007".
     */
    public static String padLeft(String s, String padChar, int totalLength)
    {
        return padding(s, padChar, totalLength) + s;
    }

    public static String padRight(String s, String padChar, int totalLength)
    {
        return s + padding(s, padChar, totalLength);
    }

    private static String padding(String s, String padChar, int totalLength)
    {
        return String.valueOf(padChar.charAt(0)).repeat(Math.max(totalLength - s.length(), 0));
    }

    public static String replace(String s, String find, String replacement)
    {
        return s.replace(find, replacement);
    }

    /**
     * Each single character of s that appears anywhere in chars is swapped for the whole
     * replacement: "x.y" with chars "./" and "_" gives "x_y".
     */
    public static String replaceAll(String s, String chars, String replacement)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            if (chars.indexOf(s.charAt(i)) >= 0)
                sb.append(replacement);
            else
                sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    public static String trimStart(String s, String chars)
    {
        int start = 0;
        while (start < s.length() && isTrimChar(s.charAt(start), chars))
            start++;
        return s.substring(start);
    }

    public static String trimEnd(String s, String chars)
    {
        int end = s.length();
        while (end > 0 && isTrimChar(s.charAt(end - 1), chars))
            end--;
        return s.substring(0, end);
    }

    /**
     * A null chars argument trims whitespace instead of a character set.
     */
    private static boolean isTrimChar(char c, String chars)
    {
        return chars == null ? Character.isWhitespace(c) : chars.indexOf(c) >= 0;
    }

    public static String sqlEscape(String s)
    {
        return s.replace("'", "''");
    }

    /**
     * The delimiter is matched literally, and limit -1 keeps trailing empty parts so indexes stay
     * stable; an index out of range gives the empty string. Example: "a||b||c" split on "||" gives
     * a, b and c, and index 1 is "b".
     */
    public static String teilstring(String s, String delimiter, int index)
    {
        String[] parts = s.split(escapeRegExChars(delimiter), -1);
        return index >= 0 && index < parts.length ? parts[index] : "";
    }

    /**
     * Only upper-cases, so other letters keep their case; with wholeString false only the first
     * char changes, and with true every char after whitespace changes too.
     */
    public static String capitalize(String s, boolean wholeString)
    {
        StringBuilder sb = new StringBuilder(s);
        for (int i = 0; i < sb.length(); i++)
        {
            if (i == 0 || (wholeString && Character.isWhitespace(sb.charAt(i - 1))))
                sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * Replaces each control char from U+0000 to U+001F, tab included; quoteReplacement keeps $ and
     * backslash in the replacement literal.
     */
    public static String replaceLowLevelChars(String s, String replacement)
    {
        return s.replaceAll("[\\x00-\\x1F]", Matcher.quoteReplacement(replacement));
    }

    /**
     * Each range is either three chars in the form from-to or counts as its first char alone, and
     * an empty range string throws. Chars outside every range are dropped: "a1b2-C" with ranges
     * "a-z" and "-" keeps "ab-".
     */
    public static String charRange(String s, String[] ranges)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            for (int r = 0; r < ranges.length; r++)
            {
                char from = ranges[r].charAt(0);
                char to = ranges[r].length() == 3 && ranges[r].charAt(1) == '-' ? ranges[r].charAt(2) : from;
                if (c >= from && c <= to)
                {
                    sb.append(c);
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Prefixes a backslash to each regex metacharacter so the text matches literally inside a
     * pattern; teilstring and incrementVersion split on delimiters escaped this way.
     */
    public static String escapeRegExChars(String s)
    {
        return s.replaceAll("[\\\\\\[\\]{}()*+?.^$|]", "\\\\$0");
    }

    /**
     * Negative values print in two's complement, as Long.toHexString does; 255 gives "FF".
     */
    public static String toHex(long value)
    {
        return Long.toHexString(value).toUpperCase();
    }

    /**
     * format is a SimpleDateFormat pattern for dates and a DecimalFormat pattern for numbers; any
     * other value ignores format.
     */
    public static String toString(Object value, String format)
    {
        if (value instanceof Date)
            return new SimpleDateFormat(format).format((Date) value);
        if (value instanceof Number)
            return new DecimalFormat(format).format(value);
        return convertToString(value);
    }

    public static String incrementVersion(String version, String part, String delimiter, Integer step)
    {
        if (delimiter == null)
            delimiter = ".";
        String[] parts = version.split(escapeRegExChars(delimiter), -1);
        int index = enumToInt(VERSION_PARTS, part, true);
        if (index < 0)
            index = convertToInt(part);
        parts[index] = String.valueOf(convertToLong(parts[index]) + (step == null ? 1 : step));
        for (int i = index + 1; i < parts.length; i++)
            parts[i] = "0";
        return join(parts, delimiter);
    }

    public static String createGuid()
    {
        return UUID.randomUUID().toString();
    }

    public static Object iif(boolean condition, Object ifTrue, Object ifFalse)
    {
        return condition ? ifTrue : ifFalse;
    }

    /**
     * An empty array gives true.
     */
    public static boolean iifAnd(boolean[] values)
    {
        for (int i = 0; i < values.length; i++)
            if (!values[i])
                return false;
        return true;
    }

    /**
     * An empty array gives false.
     */
    public static boolean iifOr(boolean[] values)
    {
        for (int i = 0; i < values.length; i++)
            if (values[i])
                return true;
        return false;
    }

    /**
     * Case-sensitive, so "a" against "A" picks ifNotEqual.
     */
    public static String iifStringCmp(String a, String b, String ifEqual, String ifNotEqual)
    {
        return a.compareTo(b) == 0 ? ifEqual : ifNotEqual;
    }

    /**
     * Compares numerically only when both are Number, so 3.0 equals an Integer 3; otherwise both
     * sides are compared as text, so 3.0 equals "3" but 10 sorts before "9".
     */
    private static int compareValues(Object a, Object b, boolean ignoreCase)
    {
        if (isNumberType(a) && isNumberType(b))
            return Double.compare(convertToDouble(a), convertToDouble(b));
        return compareStrings(convertToString(a), convertToString(b), ignoreCase);
    }

    /**
     * Always case-sensitive; an unrecognized operator gives false.
     */
    public static boolean iifOperator(Object a, String operator, Object b)
    {
        int cmp = compareValues(a, b, false);
        if (operator.equals("=") || operator.equals("=="))
            return cmp == 0;
        if (operator.equals("<>") || operator.equals("!="))
            return cmp != 0;
        if (operator.equals("<"))
            return cmp < 0;
        if (operator.equals("<="))
            return cmp <= 0;
        if (operator.equals(">"))
            return cmp > 0;
        return operator.equals(">=") && cmp >= 0;
    }

    public static boolean isEqual(Object a, Object b, boolean ignoreCase)
    {
        return compareValues(a, b, ignoreCase) == 0;
    }

    /**
     * Only the empty string counts as empty, not whitespace.
     */
    public static String isEmpty(String value, String fallback)
    {
        return value.length() == 0 ? fallback : value;
    }

    public static boolean isEmptyString(String s)
    {
        return s.length() == 0;
    }

    /**
     * cases and results are parallel: the first case equal to value, compared case-sensitively,
     * picks the result at the same index, so results must be at least as long as cases.
     */
    public static Object sswitch(Object value, Object[] cases, Object[] results, Object fallback)
    {
        int index = enumToInt(cases, value, false);
        return index < 0 ? fallback : results[index];
    }

    public static Object nullValue()
    {
        return null;
    }

    public static long increment(long value, long step)
    {
        return value + step;
    }

    /**
     * Nested arrays are summed recursively, so 1 and an array of 2 and 3 give 6.0; other elements
     * go through convertToDouble, where null counts as 0 and non-numeric text throws.
     */
    public static double sum(Object[] values)
    {
        double ret = 0;
        for (int i = 0; i < values.length; i++)
            ret += values[i] instanceof Object[] ? sum((Object[]) values[i]) : convertToDouble(values[i]);
        return ret;
    }

    /**
     * end is inclusive and each number is boxed as Long: 1, 5, 2 gives 1, 3, 5, and a start above
     * end gives an empty array.
     */
    public static Object[] getNumberRange(long start, long end, long step)
    {
        ArrayList ret = new ArrayList();
        for (long i = start; i <= end; i += step)
            ret.add(i);
        return ret.toArray();
    }

    /**
     * Any non-array value counts as one element.
     */
    public static int count(Object value)
    {
        if (value == null)
            return 0;
        return value instanceof Object[] ? ((Object[]) value).length : 1;
    }

    /**
     * Elements go through convertToString, so 3.0 joins as "3" and null as empty text.
     */
    public static String join(Object[] values, String delimiter)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
                sb.append(delimiter);
            sb.append(convertToString(values[i]));
        }
        return sb.toString();
    }

    /**
     * LinkedHashSet keeps the first occurrence of each value in input order; equality is
     * Object.equals, so 1 and 1.0 of different boxed types are both kept.
     */
    public static Object[] distinct(Object[] values)
    {
        return new LinkedHashSet(Arrays.asList(values)).toArray();
    }

    /**
     * The index is 0-based, and values must be an Object[].
     */
    public static Object elementAt(Object values, int index)
    {
        return ((Object[]) values)[index];
    }

    public static boolean inArray(Object[] values, Object value, boolean ignoreCase)
    {
        return enumToInt(values, value, ignoreCase) >= 0;
    }

    /**
     * Returns the index of the first match or -1; matching goes through compareValues, so a number
     * and its text form can match.
     */
    public static int enumToInt(Object[] values, Object value, boolean ignoreCase)
    {
        for (int i = 0; i < values.length; i++)
            if (isEqual(values[i], value, ignoreCase))
                return i;
        return -1;
    }

    /**
     * month is 1-based and the calendar is lenient, so month 14 rolls over into February of the
     * following year; the time is midnight in the default time zone.
     */
    public static Date dateSerial(int year, int month, int day)
    {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    private static int field(Date date, int field)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(field);
    }

    public static int year(Date date)
    {
        return field(date, Calendar.YEAR);
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1.
     */
    public static int month(Date date)
    {
        return field(date, Calendar.MONTH) + 1;
    }

    public static int day(Date date)
    {
        return field(date, Calendar.DAY_OF_MONTH);
    }

    public static int hour(Date date)
    {
        return field(date, Calendar.HOUR_OF_DAY);
    }

    public static int minute(Date date)
    {
        return field(date, Calendar.MINUTE);
    }

    public static int second(Date date)
    {
        return field(date, Calendar.SECOND);
    }

    /**
     * Year, quarter, month and week units add only the whole part of amount, truncated toward
     * zero, and clamp to the month end, so the 31st plus one month lands on the last day of a
     * shorter month. Units d, h, n and s, matched case-insensitively, also apply the fraction.
     */
    public static Date dateAdd(Date date, double amount, String unit)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int whole = (int) amount;
        if (unit.equalsIgnoreCase("yyyy"))
            cal.add(Calendar.YEAR, whole);
        else if (unit.equalsIgnoreCase("q"))
            cal.add(Calendar.MONTH, 3 * whole);
        else if (unit.equalsIgnoreCase("m"))
            cal.add(Calendar.MONTH, whole);
        else if (unit.equalsIgnoreCase("ww"))
            cal.add(Calendar.DAY_OF_YEAR, 7 * whole);
        else
        {
            // For days the whole part goes through the calendar and only the remainder is added as
            // milliseconds: 1.5 d adds one day, then 43200000 ms, which is twelve hours. For h, n
            // and s the full amount is converted.
            int index = enumToInt(TIME_UNITS, unit, true);
            if (index == 0)
            {
                cal.add(Calendar.DAY_OF_YEAR, whole);
                amount -= whole;
            }
            cal.setTimeInMillis(cal.getTimeInMillis() + Math.round(amount * TIME_UNIT_MILLIS[index]));
        }
        return cal.getTime();
    }

    public static Object parseDate(String text, String pattern, Object fallback)
    {
        // Non-lenient parsing rejects impossible values such as day 31 of a 30-day month, and the
        // method returns fallback instead of throwing.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try
        {
            return format.parse(text);
        }
        catch (ParseException ex)
        {
            return fallback;
        }
    }

    /**
     * The fiscal start keeps its month, day and time but takes the year of date, and a date before
     * that point belongs to the previous fiscal year. Example: a July start and a March date give
     * the date's year minus one.
     */
    public static int calcFiscalYear(Date date, Date fiscalYearStart)
    {
        Calendar start = Calendar.getInstance();
        start.setTime(fiscalYearStart);
        start.set(Calendar.YEAR, year(date));
        return date.before(start.getTime()) ? year(date) - 1 : year(date);
    }

    /**
     * Takes the later of '/' and '\', so both separator styles work; gives -1 when neither occurs.
     */
    private static int lastSeparator(String path)
    {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    public static String getFileName(String path)
    {
        return path.substring(lastSeparator(path) + 1);
    }

    /**
     * The result keeps the dot; no dot or a trailing dot gives the empty string. Example:
     * "/x/a.b.txt" gives ".txt".
     */
    public static String getExtension(String path)
    {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot);
    }

    /**
     * Cuts at the last dot, so "a.b.txt" gives "a.b" and a trailing dot is dropped.
     */
    public static String getFileNameWithoutExtension(String path)
    {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * The trailing separator is excluded, and a bare name gives the empty string.
     */
    public static String getDirectoryName(String path)
    {
        int separator = lastSeparator(path);
        return separator < 0 ? "" : path.substring(0, separator);
    }

    /**
     * File.length returns 0 when the file does not exist.
     */
    public static long getFileSize(String path)
    {
        return new File(path).length();
    }

    /**
     * File.lastModified returns 0 for a missing file, which becomes the epoch.
     */
    public static Date getFileLastModified(String path)
    {
        return new Date(new File(path).lastModified());
    }

    public static String readFileOrUrlAsString(String nameOrUrl, String user, String password) throws IOException
    {
        if (!nameOrUrl.matches("(?i)(https?://|file:).*"))
            return Files.readString(Paths.get(nameOrUrl));
        URLConnection connection = new URL(nameOrUrl).openConnection();
        if (user != null)
        {
            String credentials = user + ":" + (password == null ? "" : password);
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
