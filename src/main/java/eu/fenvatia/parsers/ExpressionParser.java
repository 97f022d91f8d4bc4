/*
 * Parses expression text into a tree of elements and evaluates that tree against an
 * ExpressionDictionary. Parse calls the recursive character scanner parseExpression, which builds
 * strings, numbers, bracketed lookups, operators and named function calls under a root element.
 * eval then walks the tree: leaves become values or dictionary lookups, operands are combined
 * strictly left to right, and function calls go through evalFunc. evalFunc evaluates the arguments
 * first and then picks a branch by the function's name, mostly calling ExpressionUtils; names it
 * does not know go to the overridable virtualEvalFunc. Separate helpers split an expression around
 * a function call, guess whether text is an expression at all, and substitute bracketed variables
 * in plain text.
 */
package eu.fenvatia.parsers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionParser
{


    /**
     * Static, so one setting is shared by every parser and thread. When true, Eval and
     * eval(String) return input that isExpression rejects unchanged instead of parsing it, so
     * "Hello" comes back as "Hello".
     */
    private static boolean evalAutoSense = false;


    /**
     * Holds the number of trailing arguments for each name, by position in ARRAY_FUNCTIONS. Every
     * entry is 0 except index 4, which is 1.
     */
    public static int[] ARRAY_FUNCTION_PARAMCOUNT;
    /**
     * The default function-name list for splitExpression. Its order must stay aligned with
     * ARRAY_FUNCTION_PARAMCOUNT.
     */
    public static String[] ARRAY_FUNCTIONS ;

    static{
        ARRAY_FUNCTION_PARAMCOUNT = new int[5];
        // Index 4 pairs with "ElementAt", whose index argument after the collection must stay
        // outside the inner part that splitExpression cuts out.
        ARRAY_FUNCTION_PARAMCOUNT[4] = 1;
        ARRAY_FUNCTIONS = new String[] { "ValueOf", "Join" , "Distinct" , "Sum", "ElementAt" };
    }

    /**
     * Extension hook for function names that evalFunc does not handle. It receives the already
     * evaluated arguments. The base version returns the INVALID_FUNCTION marker, which evalFunc
     * turns into null.
     */
    protected Object virtualEvalFunc( ExpressionFunctionElement function , ExpressionDictionary dic , ArrayList parameters ) throws Exception
    {
        return ExpressionNull.INVALID_FUNCTION;
    }

    /**
     * Finds the leftmost call of any name in funcs and splits exp into that call's argument text
     * (InnerExpression) and the surrounding text with replacementVariable put in its place
     * (OuterExpression). If no name is found, InnerExpression is the trimmed input and
     * OuterExpression is not assigned. For "ElementAt([a],2)" the inner part is "[a]" and the
     * outer part is "ElementAt(" + replacementVariable + ",2)".
     */
    public static ExpressionSplitResult splitExpression(String exp , String funcs[] , String replacementVariable ){


        int innerStart = -1;

        int paramcount = 0;

        exp = exp.trim();

        ExpressionSplitResult res = new ExpressionSplitResult();
        res.InnerExpression = exp;


        // Keeps the smallest match position across all names. On a tie, the later name in funcs
        // wins because of <=.
        for( int i = 0 ; i < funcs.length  ; i++ )
        {
            // Matching is a plain substring search on lowercased text, so case is ignored and any
            // text ending in the name followed by "(" also counts.
            String find = funcs[i].toLowerCase() + "(";
            int pos = exp.toLowerCase().indexOf( find );
            if ( pos >= 0 && ( pos <= innerStart || innerStart == -1 ) )
            {
                // The count is read at the same index i as the matched name in funcs. Position,
                // not name, therefore links a name to its trailing-argument count.
                paramcount = ARRAY_FUNCTION_PARAMCOUNT[i];
                innerStart = pos;
            }
        }


          int lasttagstrt = -1;
          int lasttagend = -1;

         // The call starts the expression. The inner part runs from just after the first "(" to
         // just before the last ")".
         if ( innerStart == 0 ) {
           innerStart = exp.indexOf("(") + 1;
           lasttagend = exp.lastIndexOf(")") - 1;

           // Moves the end back past each trailing argument. For "ElementAt([a],2)", lasttagend
           // goes from 14 to the comma at 13 and then to 12, leaving "[a]".
           while (paramcount > 0) {
             lasttagend = exp.lastIndexOf(",", lasttagend) - 1;
             paramcount--;
           }

         } else if ( innerStart > 0)
         {
           // Tracks whether the scan is inside a single-quoted literal, so that brackets inside
           // quotes are not counted.
           boolean sopen = false;

           int openTagCount = 0;
           // Counts the "(" characters opened before the call's name, up to and including
           // innerStart, and remembers the last one.
           for(int i = 0 ;i<=innerStart;i++)
           {
             if (exp.charAt(i)=='\'' )
                sopen = !sopen;
             else if ( !sopen && exp.charAt(i)=='(')
             {
                openTagCount ++;
                lasttagstrt = i;
             }
           }


            // Scans back from the end, matching ")" characters against the opens counted so far.
            // The ")" that drives the count to -1 closes the call itself. For "(1+Sum([x]))" the
            // count starts at 1, the final ")" takes it to 0, and the one before takes it to -1.
            for(int i = exp.length()-1 ; i>=0;i--)
            {
              if ( exp.charAt(i)=='\'')
                sopen = !sopen;
              else if ( !sopen && exp.charAt(i)==')' )
              {
                openTagCount--;
                lasttagend = i;
                // After the break, lasttagend points at the call's own ")". In this branch the
                // inner part is the whole call, so "(1+Sum([x]))" gives inner "Sum([x])" and outer
                // "(1+" + replacementVariable + ")".
                if ( openTagCount == -1)
                   break;
              }
            }

         }
         
         
         // When no name matched, both markers are -1, the test fails, and the result keeps only
         // the trimmed input.
         if (lasttagend > lasttagstrt)
         {
            res.InnerExpression = exp.substring( innerStart,  lasttagend + 1);
            res.OuterExpression = exp.substring( 0 , innerStart ) + replacementVariable + exp.substring( lasttagend + 1 );
         }

         return res;
    }





    /**
     * Static entry point: parses and evaluates in one step. It evaluates through a plain
     * ExpressionParser, so a subclass's virtualEvalFunc is not consulted here.
     */
    public static Object Eval(String expression, ExpressionDictionary dic) throws Exception
    {
        if (  evalAutoSense && !ExpressionParser.isExpression( expression ) )
          return expression;
        ExpressionElement element = ExpressionParser.Parse(expression);
        return ExpressionParser.Eval(element, dic);
    }



    /**
     * Evaluates, then converts any non-null result to text. A null result is returned as null, not
     * as text.
     */
    public static String EvalAsString(String expression, ExpressionDictionary dic) throws Exception
    {
    
        Object ret = ExpressionParser.Eval(expression, dic);
        if(ret != null ){
            ret = ExpressionUtils.convertToString(ret);
        }
        return (String) ret;
    }


    /**
     * A new base ExpressionParser is created for each call, so unknown function names always
     * evaluate to null on this path.
     */
    public static Object Eval(ExpressionElement element, ExpressionDictionary dic) throws Exception
    {
        ExpressionParser ep = new ExpressionParser();
        return ep.eval(element, dic);
    }

    /**
     * Instance counterpart of Eval. Because it evaluates through this, overrides of
     * virtualEvalFunc in a subclass apply.
     */
    public Object eval(String expression, ExpressionDictionary dic) throws Exception
    {
        if (  evalAutoSense && !ExpressionParser.isExpression( expression ) )
          return expression;
        ExpressionElement element = ExpressionParser.Parse(expression);
        return this.eval(element, dic);
    }

    /**
     * Evaluates one element recursively. Children are reduced in a stack of terms, evalTerms: each
     * operand is pushed, and as soon as an operand follows a pending operator, the top one or two
     * terms are replaced by the result. There is no operator precedence: "1+2*3" becomes [3] after
     * "2" and then 3*3 = 9.
     */
    public Object eval(ExpressionElement baseElement, ExpressionDictionary dic) throws Exception
    {
        // An element with no children that is none of the leaf types keeps this empty string.
        // Evaluating "" therefore yields "".
        Object ret = "";
        ArrayList evalTerms = new ArrayList();

        // Holds the dictionary key most recently looked up at this level. It is added to error
        // messages in the catch block.
        String lastKey = "";

        try{
            String lastOperator = "";
            boolean negate = false;

            // A function element used as the root is evaluated directly, without going through the
            // operand loop.
            if (baseElement instanceof ExpressionFunctionElement)
            {
                ret = this.evalFunc((ExpressionFunctionElement) baseElement, dic);
            }
            else
            {
            
                if (baseElement.getChildElements().size() != 0)
                {
                    
                    for(int i = 0;i<baseElement.getChildElements().size();i++)
                    {
                        ExpressionElement childElement = (ExpressionElement)baseElement.getChildElements().get(i);
                        
                        if (childElement instanceof ExpressionFunctionElement)
                        {
                            evalTerms.add(this.evalFunc((ExpressionFunctionElement) childElement, dic));
                        }                        
                        else if (childElement instanceof ExpressionOperatorElement)
                        {
                            String operator = ((ExpressionOperatorElement) childElement).getOperator();
                            // A "-" is unary when it comes first or right after another operator.
                            // Two unary minuses cancel, since negate is toggled.
                            if (operator.compareTo("-") == 0 && (i == 0 || baseElement.getChildElements().get(i - 1) instanceof ExpressionOperatorElement))
                                negate = !negate;
                            else
                                lastOperator = operator;
                        }
                        else
                        {
                            evalTerms.add(this.eval(childElement, dic));
                        }
                        // Negation is applied to the new operand before any pending binary
                        // operator uses it. So "2*-3" pushes -3.0 and then gives -6.0.
                        if (negate && !(childElement instanceof ExpressionOperatorElement))
                        {
                            evalTerms.add(-ExpressionUtils.convertToDouble(evalTerms.remove(evalTerms.size() - 1)));
                            negate = false;
                        }
                        // The pending operator fires only once an operand has been pushed.
                        // lastOperator is not cleared afterwards, so it stays set until the next
                        // operator replaces it.
                        if ( lastOperator.length() > 0  && !(childElement instanceof ExpressionOperatorElement))
                        {
                            Object result = null;
                            // "Not" is unary: it pops the single top term and pushes its boolean
                            // negation.
                            if ( lastOperator.compareTo("Not") == 0 )
                            {
                               Object lastElement1 = evalTerms.get(evalTerms.size() - 1);
                               result = !ExpressionUtils.convertToBool( lastElement1 );
                               
                               evalTerms.remove(evalTerms.size() - 1);
                            }
                            else
                            {
                                     
                            // Binary operators take the two top terms: the left operand is second
                            // from the top, the right operand is on top.
                            Object lastElement1 = evalTerms.get(evalTerms.size() - 2);
                            Object lastElement2 = evalTerms.get(evalTerms.size() - 1);
                            
                            // "+" adds as doubles when both sides are numbers, joins two strings
                            // directly, and otherwise joins the text forms. So 1 + 'a' gives the
                            // text of 1 followed by "a".
                            if (lastOperator.compareTo("+") == 0)
                            {
                                if (ExpressionUtils.isNumberType(lastElement1) && ExpressionUtils.isNumberType(lastElement2))
                                {
                                    result = ExpressionUtils.convertToDouble(lastElement1) + ExpressionUtils.convertToDouble( lastElement2 );                                    
                                }
                                else if ((lastElement1 instanceof String) && (lastElement2 instanceof String))
                                {
                                    result = ((String) lastElement1) + ((String) lastElement2);
                                }
                                else
                                {
                                    result = ExpressionUtils.convertToString(lastElement1) + ExpressionUtils.convertToString(lastElement2);
                                }
                            }
                            else if (lastOperator.compareTo("-") == 0)
                            {
                                result = ExpressionUtils.convertToDouble( lastElement1) - ExpressionUtils.convertToDouble(lastElement2);
                            }
                            else if (lastOperator.compareTo("*") == 0)
                            {
                                result = ExpressionUtils.convertToDouble(lastElement1) * ExpressionUtils.convertToDouble(lastElement2);
                            }
                            else if (lastOperator.compareTo("/") == 0)
                            {
                                result = ExpressionUtils.convertToDouble(lastElement1) / ExpressionUtils.convertToDouble(lastElement2);
                            }
                            else if (lastOperator.compareTo("&") == 0)
                            {
                                // "&" always joins as text, even when both sides are numbers.
                                result = ExpressionUtils.convertToString(lastElement1) + ExpressionUtils.convertToString(lastElement2);
                            }
                            
                            // Both operands are removed before the result is pushed, so a whole
                            // reduction leaves one term per combined run.
                            evalTerms.remove(evalTerms.size() - 1);
                            evalTerms.remove(evalTerms.size() - 1);
                            
                            }

                            evalTerms.add(result);
                        }
                    }

                    // Only the first term is returned. Operands with no operator between them are
                    // pushed but never combined, so only the first of them survives.
                    ret = evalTerms.get(0);
                }
                else
                {
                    if (baseElement instanceof ExpressionStringElement)
                    {
                        ret = ((ExpressionStringElement) baseElement).getValue();
                    }
                    else if (baseElement instanceof ExpressionNumericElement)
                    {
                        ret = ((ExpressionNumericElement) baseElement).getValue();
                    }
                    else if (baseElement instanceof ExpressionFieldElement)
                    {
                        // Field names are lowercased and wrapped in square brackets to form the
                        // dictionary key, so [Name] and [name] read the same entry.
                        lastKey = "[" + ((ExpressionFieldElement) baseElement).getFieldName().toLowerCase() + "]";
                        ret = dic.get(lastKey);
                    }
                    else if (baseElement instanceof ExpressionSpecialFieldElement)
                    {
                        // Same rule as fields, but the key is wrapped in braces.
                        lastKey = "{" + (((ExpressionSpecialFieldElement) baseElement).getFieldName().toLowerCase()) + "}";
                        ret = dic.get(lastKey);
                    }
                    else if (baseElement instanceof ExpressionVariableElement )
                     {
                        // Same rule again, with angle brackets around the lowercased name.
                        lastKey = "<" + ((ExpressionVariableElement) baseElement).getFieldName().toLowerCase() + ">";
                        ret = dic.get(lastKey);
                    }
                }
            }
            return ret;
        }catch( Exception ex )
        {
            String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            // The key is appended only when no inner level has added one. The innermost failing
            // lookup names the key, and outer levels just rewrap the exception with the original
            // as its cause.
            if ( message.indexOf("LastKey") == -1 )
               message = message + " [LastKey := " + lastKey + "]";
            throw new Exception( message, ex );
        }
    }

    /**
     * Evaluates every argument in order, then selects a branch by case-insensitive name
     * comparison. Most branches convert arguments with ExpressionUtils and delegate to it.
     * Arguments are read by fixed position, so a call with fewer arguments than its branch reads
     * fails with an index error.
     */
    private Object evalFunc(ExpressionFunctionElement functionElement, ExpressionDictionary dic) throws Exception
    {
        ArrayList alParameters = new ArrayList();
        ExpressionElement pelement = null;
        for(int i = 0;i<functionElement.getChildElements().size();i++)
        {
            pelement = (ExpressionElement)functionElement.getChildElements().get(i);

            Object val = null;
            try
            {
                // Arguments are evaluated with this, so nested calls also reach a subclass's
                // virtualEvalFunc.
                val =  this.eval(pelement, dic);
            }
            catch (Exception ex)
            {
                // Only TRYCATCH tolerates a failing argument. Its exception is stored on the
                // element and passed on as the argument value. For every other name, the first
                // failure propagates.
                if ( functionElement.getFunctionName().compareToIgnoreCase( "TRYCATCH" ) != 0 )
                   throw ex;
                functionElement.setException( ex );
                val = ex;
            }
            alParameters.add( val );
        }

        Object[] parameters = alParameters.toArray();

        Object result;
        String fname = functionElement.getFunctionName();

        if (fname.compareToIgnoreCase("ARRAY") == 0)
        {
            // Returns the evaluated arguments as an Object[]. Branches such as JOIN, CONTAINS,
            // DISTINCT, INARRAY, ENUMTOINT and SWITCH accept or cast to this form.
            return alParameters.toArray();
        }
        else if (fname.compareToIgnoreCase("ASC") == 0)
        {
            return ExpressionUtils.asc(ExpressionUtils.convertToString(parameters[0]));
        }
        else if (fname.compareToIgnoreCase("CALCFISCALYEAR") == 0)
        {
            return ExpressionUtils.calcFiscalYear(ExpressionUtils.convertToDate(parameters[0]), ExpressionUtils.convertToDate(parameters[1]));
        }
        else if (fname.compareToIgnoreCase("CHR") == 0)
        {
            return ExpressionUtils.chr(ExpressionUtils.convertToInt(parameters[0]));
        }
        else if (fname.compareToIgnoreCase("CONTAINS") == 0)
        {
            boolean ignoreCase = false;
            // The optional third argument turns on case-insensitive matching. It defaults to
            // false.
            if (parameters.length > 2)
            {
                ignoreCase = ExpressionUtils.convertToBool(parameters[2]);
            }

            // An array first argument (for example from ARRAY) is searched element by element.
            // Anything else is searched as text.
            if ( parameters[0] != null && parameters[0].getClass().isArray() )
               return ExpressionUtils.contains((Object[]) parameters[0], ExpressionUtils.convertToString(parameters[1]), ignoreCase);
            else
               return ExpressionUtils.contains( ExpressionUtils.convertToString(parameters[0]), ExpressionUtils.convertToString(parameters[1]), ignoreCase);
        }
        else if (fname.compareToIgnoreCase("DATESERIAL") == 0)
        {
            return ExpressionUtils.dateSerial(ExpressionUtils.convertToInt(parameters[0]), ExpressionUtils.convertToInt(parameters[1]), ExpressionUtils.convertToInt(parameters[2]));
        }
        else if (fname.compareToIgnoreCase("DAY") == 0)
        {
            return ExpressionUtils.day(ExpressionUtils.convertToDate(parameters[0]));
        }
        else if (fname.compareToIgnoreCase("ENDSWITH") == 0)
        {
            return ExpressionUtils.endsWith(ExpressionUtils.convertToString(parameters[0]),ExpressionUtils.convertToString(parameters[1])
                          , parameters.length>2?ExpressionUtils.convertToBool(parameters[2]):false );
        }
        else if (fname.compareToIgnoreCase("HOUR") == 0)
        {
            return ExpressionUtils.hour(ExpressionUtils.convertToDate(parameters[0]));
        }
        else if (fname.compareToIgnoreCase("IIF") == 0)
        {
            return ExpressionUtils.iif(ExpressionUtils.convertToBool(parameters[0]), parameters[1], parameters[2]);
        }
        else if (fname.compareToIgnoreCase("IIFAND") == 0)
        {
            return ExpressionUtils.iifAnd(ExpressionUtils.getBoolArray(parameters));
        }
        else if (fname.compareToIgnoreCase("IIFOR") == 0)
        {
            return ExpressionUtils.iifOr(ExpressionUtils.getBoolArray(parameters));
        }
        else if (fname.compareToIgnoreCase("IIFSTRCMP") == 0)
        {
            return ExpressionUtils.iifStringCmp(ExpressionUtils.convertToString(parameters[0]), ExpressionUtils.convertToString(parameters[1]), ExpressionUtils.convertToString(parameters[2]), ExpressionUtils.convertToString(parameters[3]));
        }
        else if (fname.compareToIgnoreCase("ISEMPTY") == 0)
        {
            return ExpressionUtils.isEmpty(ExpressionUtils.convertToString(parameters[0]), ExpressionUtils.convertToString(parameters[1]));
        }
        else if (fname.compareToIgnoreCase("ISEMPTYSTRING") == 0)
        {
            return ExpressionUtils.isEmptyString(ExpressionUtils.convertToString(parameters[0]));
        }
        else if (fname.compareToIgnoreCase("ISEQUAL") == 0)
        {
            return ExpressionUtils.isEqual(parameters[0], parameters[1], parameters.length>2?ExpressionUtils.convertToBool(parameters[2]):false);
        }
        else if (fname.compareToIgnoreCase("JOIN") == 0)
        {
            // The delimiter comes first. The values are either one array argument, as in JOIN(',',
            // ARRAY('a','b')), or all remaining arguments, as in JOIN(',', 'a', 'b').
            String delimiter = ExpressionUtils.convertToString(parameters[0]);

            Object[] arr;
            if ( parameters.length > 1 && (parameters[1] instanceof Object[]) )
              arr = (Object[])parameters[1];
            else
              arr = ExpressionUtils.getArray(parameters, 1, String.class);

            return ExpressionUtils.join( arr , delimiter );
        }
        else if (fname.compareToIgnoreCase("LCASE") == 0)
        {
            return ExpressionUtils.lcase(ExpressionUtils.convertToString(parameters[0]));
        }
        else if (fname.compareToIgnoreCase("LEFT") == 0)
        {
            return ExpressionUtils.left(ExpressionUtils.convertToString(parameters[0]), ExpressionUtils.convertToInt(parameters[1]));
        }
        else if (fname.compareToIgnoreCase("MID") == 0)
        {
            // The length is optional. -1 is passed when it is missing.
            return ExpressionUtils.mid(ExpressionUtils.convertToString(parameters[0]), ExpressionUtils.convertToInt(parameters[1]), parameters.length>2?ExpressionUtils.convertToInt(parameters[2]):-1);
        }
        else if (fname.compareToIgnoreCase("MINUTE") == 0)
        {
            return ExpressionUtils.minute(ExpressionUtils.convertToDate(parameters[0]));
        }
        else if (fname.compareToIgnoreCase("MONTH") == 0)
        {
            return ExpressionUtils.month(ExpressionUtils.convertToDate(parameters[0]));
        }
        else if (fname.compareToIgnoreCase("NOW") == 0)
        {
            // NOW takes no arguments and returns the current date and time.
            return new Date();
        }
        else if (fname.compareToIgnoreCase("PADLEFT") == 0)
        {
            return ExpressionUtils.padLeft(ExpressionUtils.convertToString(parameters[0]), ExpressionUtils.convertToString(parameters[1]), ExpressionUtils.convertToInt(parameters[2]));
        }
        else if (fname.compareToIgnoreCase("PADRIGHT") == 0)
        {
            return ExpressionUtils.padRight(ExpressionUtils.convertToString(parameters[0]), ExpressionUtils.convertToString(parameters[1]), ExpressionUtils.convertToInt(parameters[2]));
        }
        else if (fname.compareToIgnoreCase("PARSEDATE") == 0)
        {
            return ExpressionUtils.parseDate(ExpressionUtils.convertToString(parameters[0]), ExpressionUtils.convertToString(parameters[1]), parameters.length>2?parameters[2]:null );
        }
        else if (fname.compareToIgnoreCase("REPLACE") == 0)
        {
            return ExpressionUtils.replace(ExpressionUtils.convertToString(parameters[0]), ExpressionUtils.convertToString(parameters[1]), ExpressionUtils.convertToString(parameters[2]));
        }
        else if (fname.compareToIgnoreCase("REPLACECHARS") == 0)
        {
            return ExpressionUtils.replaceAll(ExpressionUtils.convertToString(parameters[0]), ExpressionUtils.convertToString(parameters[1]), ExpressionUtils.convertToString(parameters[2]));
        }
        else if (fname.compareToIgnoreCase("RIGHT") == 0)
        {
            return ExpressionUtils.right(ExpressionUtils.convertToString(parameters[0]), ExpressionUtils.convertToInt(parameters[1]));
        }
        else if (fname.compareToIgnoreCase("SECOND") == 0)
        {
            return ExpressionUtils.second(ExpressionUtils.convertToDate(parameters[0]));
        }
        else if (fname.compareToIgnoreCase("SQLESCAPE") == 0)
        {
            return ExpressionUtils.sqlEscape(ExpressionUtils.convertToString(parameters[0]));
        }
        else if (fname.compareToIgnoreCase("TEILSTRING") == 0)
        {
            return ExpressionUtils.teilstring(ExpressionUtils.convertToString(parameters[0]), ExpressionUtils.convertToString(parameters[1]), ExpressionUtils.convertToInt(parameters[2]));
        }
        else if (fname.compareToIgnoreCase("TOSTRING") == 0)
        {
            return ExpressionUtils.toString(parameters[0], ExpressionUtils.convertToString( parameters[1] ) );
        }
        else if (fname.compareToIgnoreCase("TRIM") == 0)
        {
            return ExpressionUtils.trim(ExpressionUtils.convertToString(parameters[0]));
        }
        else if (fname.compareToIgnoreCase("TRIMSTART") == 0)
        {
        	return ExpressionUtils.trimStart( ExpressionUtils.convertToString( parameters[0] ), parameters.length>1 ? ExpressionUtils.convertToString( parameters[1] ) : null );
        }
        else if (fname.compareToIgnoreCase("TRIMEND") == 0)
        {
        	return ExpressionUtils.trimEnd( ExpressionUtils.convertToString( parameters[0] ), parameters.length>1 ? ExpressionUtils.convertToString( parameters[1] ) : null );
        }
        else if (fname.compareToIgnoreCase("UCASE") == 0)
        {
            return ExpressionUtils.ucase(ExpressionUtils.convertToString(parameters[0]));
        }
        else if (fname.compareToIgnoreCase("YEAR") == 0)
        {
            return ExpressionUtils.year(ExpressionUtils.convertToDate(parameters[0]));
        }
        else if (fname.compareToIgnoreCase("CAPITALIZE") == 0)
        {
            boolean wholeString = false;
            if (parameters.length > 1)
            {
                wholeString = ExpressionUtils.convertToBool(parameters[1]);
            }
            return ExpressionUtils.capitalize(ExpressionUtils.convertToString(parameters[0]), wholeString);
        }
        else if (fname.compareToIgnoreCase("COUNT") == 0)
        {
            return ExpressionUtils.count(parameters[0]);
        }
        else if (fname.compareToIgnoreCase("CONCAT") == 0)
        {
            // CONCAT joins every argument, starting at index 0, with no delimiter.
            return ExpressionUtils.join( ExpressionUtils.getArray( parameters , 0 , String.class ) , "" );
        }
        else if (fname.compareToIgnoreCase("IIFOPERATOR") == 0)
        {

            return ExpressionUtils.iifOperator( parameters[0] , ExpressionUtils.convertToString( parameters[1] ) , parameters[2] );

        }
        else if (fname.compareToIgnoreCase("SUM") == 0)
        {

            return ExpressionUtils.sum( parameters );

        }
        else if (fname.compareToIgnoreCase("ISNULL") == 0)
        {
            // Returns the second argument only when the first is null. Otherwise the first is
            // returned unchanged.
            if ( parameters[0] == null )
              return parameters[1] ;
            return parameters[0] ;
        }
        else if (fname.compareToIgnoreCase("LEN") == 0)
        {
            return ExpressionUtils.convertToString( parameters[0] ).length();

         }
        else if (fname.compareToIgnoreCase("GETFILENAME") == 0)
        {
            return ExpressionUtils.getFileName(ExpressionUtils.convertToString(parameters[0]) );
        }
        else if (fname.compareToIgnoreCase("GETEXTENSION") == 0)
        {
            return ExpressionUtils.getExtension(ExpressionUtils.convertToString(parameters[0]) );
        }
        else if (fname.compareToIgnoreCase("GETFILENAMEWITHOUTEXTENSION") == 0)
        {
            return ExpressionUtils.getFileNameWithoutExtension(ExpressionUtils.convertToString(parameters[0]) );
        }
        else if (fname.compareToIgnoreCase("GETFILESIZE") == 0)
        {
            return ExpressionUtils.getFileSize(ExpressionUtils.convertToString(parameters[0]) );
        }
        else if (fname.compareToIgnoreCase("CREATEGUID") == 0)
        {
            return ExpressionUtils.createGuid();
        }
        else if (fname.compareToIgnoreCase("TRYCATCH") == 0)
        {
          // The first argument is an Exception only if its evaluation failed, in which case the
          // fallback second argument is returned.
          if ( parameters[0] instanceof Exception )
            return parameters[1];
          return parameters[0];
        }
        else if (fname.compareToIgnoreCase("PARSEDECIMAL") == 0)
        {
            // A value that is already a Double passes through. Anything else is converted to text
            // and parsed.
            if ( parameters[0] instanceof Double )
            return parameters[0];
            return ExpressionUtils.parseDouble( ExpressionUtils.convertToString( parameters[0] ));
        }
        else if (fname.compareToIgnoreCase("GETNUMBERRANGE") == 0)
        {
            return ExpressionUtils.getNumberRange(ExpressionUtils.convertToLong( parameters[0] ), ExpressionUtils.convertToLong(parameters[1]) , ExpressionUtils.convertToLong(parameters[2]) );
        }
        else if (fname.compareToIgnoreCase("REPLACELOWLEVELCHARS") == 0)
        {
            return ExpressionUtils.replaceLowLevelChars(ExpressionUtils.convertToString( parameters[0] ) , ( parameters.length > 1 ? ExpressionUtils.convertToString( parameters[1] ) : "" ));
        }
        else if (fname.compareToIgnoreCase("NULLVALUE") == 0)
        {
            return ExpressionUtils.nullValue();
        }
        else if (fname.compareToIgnoreCase("CHARRANGE") == 0)
        {
            // The first argument is the text. Every later argument is turned into text as one
            // range definition.
            String[] rangeDefinitions = new String[parameters.length-1];
            for(int i = 0;i<rangeDefinitions.length ;i++)
              rangeDefinitions[i] = ExpressionUtils.convertToString(parameters[i+1]);
            return ExpressionUtils.charRange(ExpressionUtils.convertToString(parameters[0]) , rangeDefinitions);
        }
        else if (fname.compareToIgnoreCase("STARTSWITH") == 0)
        {
            return ExpressionUtils.startsWith( ExpressionUtils.convertToString(parameters[0]),ExpressionUtils.convertToString(parameters[1])
                    ,  parameters.length >= 3 ? ExpressionUtils.convertToBool( parameters[2]) : false );

        }
         else if (fname.compareToIgnoreCase("INCREMENT") == 0)
        {
            // The step defaults to 1 when only the value is given.
            long inc = 1;
            if ( parameters.length > 1 ) inc = ExpressionUtils.convertToLong( parameters[1] );
            return ExpressionUtils.increment( ExpressionUtils.convertToLong( parameters[0] ) , inc );
        }
        else if (fname.compareToIgnoreCase("ENUMTOINT") == 0)
        {
            // Unlike most optional flags in this method, ignoreCase defaults to true here. The
            // first argument must be an Object[], such as the result of ARRAY.
            boolean ignoreCase = true;
            if ( parameters.length > 2 )
               ignoreCase = ExpressionUtils.convertToBool( parameters[2] );
            return ExpressionUtils.enumToInt( (Object[])parameters[0] , parameters[1] , ignoreCase);
        }
        else if (fname.compareToIgnoreCase("TOHEX") == 0)
        {
            return ExpressionUtils.toHex( ExpressionUtils.convertToLong( parameters[0] ) );
        }
        else if (fname.compareToIgnoreCase("DISTINCT") == 0)
        {
            return ExpressionUtils.distinct( (Object[])parameters[0] );
        }
        else if (fname.compareToIgnoreCase("GETFILELASTMODIFIED") == 0)
        {
            return ExpressionUtils.getFileLastModified( ExpressionUtils.convertToString( parameters[0] ) );
        }
        else if (fname.compareToIgnoreCase("SWITCH") == 0)
        {
            return ExpressionUtils.sswitch( parameters[0]  , (Object[])parameters[1],  (Object[])parameters[2], parameters.length > 3 ? parameters[3] : null );
        }
        else if (fname.compareToIgnoreCase("SPLIT") == 0)
        {
            // The delimiter is regex-escaped, so String.split treats it literally: SPLIT('a.b',
            // '.') gives two parts, not an empty result.
            String delimiter = ExpressionUtils.escapeRegExChars(ExpressionUtils.convertToString( parameters[1] ));
            String str = ExpressionUtils.convertToString( parameters[0] );
            int maxCount = -1;
            if ( parameters.length > 2 )
               maxCount = ExpressionUtils.convertToInt( parameters[2] );


            // -1 is the "no limit" marker. It goes to split(regex), which drops trailing empty
            // strings, so an explicit -1 does not behave like String.split's own negative limit.
            if ( maxCount == -1 )
              return str.split ( delimiter );

            return str.split ( delimiter , maxCount );
        }
        else if (fname.compareToIgnoreCase("INCREMENTVERSION") == 0)
        {
            return ExpressionUtils.incrementVersion(ExpressionUtils.convertToString( parameters[0] )
                    , ExpressionUtils.convertToString( parameters[1] )
                    , parameters.length >= 3 ? ExpressionUtils.convertToString( parameters[2] ) : null
                    , parameters.length >= 4 ? ExpressionUtils.convertToInt( parameters[3] ) : null
                    );

        }
       else if (fname.compareToIgnoreCase("DATEADD") == 0)
        {
            return ExpressionUtils.dateAdd( ExpressionUtils.convertToDate( parameters[0] )
                    , ExpressionUtils.convertToDouble( parameters[1] )
                    , ExpressionUtils.convertToString( parameters[2] ) );
        }
        else if (fname.equalsIgnoreCase("INSTR"))
        {
            // INSTR takes the start position first, then the two strings and an optional
            // ignore-case flag.
            return ExpressionUtils.inStr( ExpressionUtils.convertToInt(parameters[0])
                    , ExpressionUtils.convertToString( parameters[1]  )
                    , ExpressionUtils.convertToString( parameters[2]  )
                    , parameters.length > 3 ?  ExpressionUtils.convertToBool(parameters[3]) : false
                    );
        }
        else if (fname.equalsIgnoreCase("INSTRREV"))
        {
            // INSTRREV takes the strings first, then an optional start (default 0) and an
            // ignore-case flag (default false).
            return ExpressionUtils.inStrRev( ExpressionUtils.convertToString( parameters[0]  )
                    , ExpressionUtils.convertToString( parameters[1]  )
                    , parameters.length > 2 ?  ExpressionUtils.convertToInt(parameters[2]) : 0
                    , parameters.length > 3 ?  ExpressionUtils.convertToBool(parameters[3]) : false
                    );

        }
        else if (fname.equalsIgnoreCase("INARRAY"))
        {
            return ExpressionUtils.inArray((Object[])parameters[0],parameters[1],parameters.length>2?ExpressionUtils.convertToBool(parameters[2]):false);
        }
        else if (fname.equalsIgnoreCase("VALUEOF"))
        {
            return parameters[0];
        }
        else if (fname.equalsIgnoreCase("GETDIRECTORYNAME"))
        {
            return ExpressionUtils.getDirectoryName(ExpressionUtils.convertToString( parameters[0]  ));
        }
        else if (fname.equalsIgnoreCase("ELEMENTAT"))
        {
            return ExpressionUtils.elementAt(parameters[0],ExpressionUtils.convertToInt(parameters[1]));
        }
        else if ( fname.compareToIgnoreCase("TODAY") == 0 )
        {
          // Builds today's date at midnight in the default time zone by clearing every time-of-day
          // field.
          GregorianCalendar gcal = new GregorianCalendar();
          gcal.setTime( new Date() );
          gcal.set( Calendar.HOUR_OF_DAY , 0 );
          gcal.set( Calendar.MINUTE , 0 );
          gcal.set( Calendar.SECOND , 0 );
          gcal.set( Calendar.MILLISECOND , 0 );

          // The optional argument is a signed day offset. Calendar.add carries into month and
          // year, so TODAY(1) on the last day of a year gives the next January 1.
          if ( parameters.length > 0 )
            gcal.add( Calendar.DAY_OF_YEAR , ExpressionUtils.convertToInt( parameters[0] ) );

          return gcal.getTime();

        }
        else if ( fname.equalsIgnoreCase("CINT") || fname.equalsIgnoreCase("PARSEINT") )
        {
          return ExpressionUtils.convertToInt( parameters[0] );
        }
        else if ( fname.equalsIgnoreCase("CLNG") || fname.equalsIgnoreCase("PARSELONG") )
        {
          return ExpressionUtils.convertToLong( parameters[0] );
        }
        else if ( fname.equalsIgnoreCase("ISNUMERIC") )
         {
            String str = ExpressionUtils.convertToString(parameters[0]);
            if ( parameters.length > 0 )
              return ExpressionUtils.isNumeric( str );
            return false;
         }
        else if ( fname.equalsIgnoreCase("GETDICTIONARY") )
        {
            String fileName = ExpressionUtils.convertToString(parameters[0]);
            String userName = null;
            String password = null;
            if ( parameters.length > 1 )
                userName = ExpressionUtils.convertToString(parameters[1]);
            if ( parameters.length > 2 )
                password = ExpressionUtils.convertToString(parameters[2]);
            String jsonData = ExpressionUtils.readFileOrUrlAsString(fileName, userName, password);
            // Reads the file or URL content as text, with an optional user name and password, and
            // parses it as JSON into a new dictionary.
            return ExpressionDictionary.fromJson(jsonData);
        }
        else
        {
            // Unknown names go to the hook. The INVALID_FUNCTION marker from the base hook becomes
            // null, so an unknown function evaluates to null instead of failing.
            result = this.virtualEvalFunc( functionElement  , dic , alParameters );
            if ( result.equals( ExpressionNull.INVALID_FUNCTION ) )
               result = null;
        }

        return result;
    }







    /**
     * Decides by the shape of the trimmed text whether to treat it as an expression. Text
     * qualifies if it is wrapped in quotes, braces, square or angle brackets, or ends with ")" and
     * contains "(", or ends with a quote and contains both parentheses. "Trim('x')" and "[name]"
     * qualify; "Hello" and "" do not.
     */
    public static boolean isExpression( String txt )
    {
        boolean ret = false;

        txt = txt.trim();

        if (txt.startsWith("'") && txt.endsWith("'"))
        {
            ret = true;
        }
        else if (txt.startsWith("{") && txt.endsWith("}"))
        {
            ret = true;
        }
        else if (txt.startsWith("[") && txt.endsWith("]"))
        {
            ret = true;
        }
        else if (txt.endsWith(")") && txt.contains("("))
        {
            ret = true;
        }
        else if (txt.endsWith("'") && txt.contains("(") && txt.contains(")"))
        {
            ret = true;
        }
        else if (txt.startsWith("<") && txt.endsWith(">"))
        {
            ret = true;
        }
        return ret;
    }

    // returns the offset behind a "not" operator starting at offset, or -1 if there is none
    private static int peekNotOperator( String expression , int offset ,ExpressionElement parentElement )
    {
        int ret = -1;
        // Needs at least one character after the three letters, so a "not" that ends the text is
        // not recognised.
        if ( offset + 3 < expression.length() )
        {
            String ope = expression.substring(offset,offset+3);
            // The comparison ignores case, so "NOT", "Not" and "not" all become the same operator.
            if ( ExpressionUtils.compareStrings( ope , "not" , true ) == 0 )
            {
                ret = offset + 3;
            }
        }
        return ret;
    }


    /**
     * Recursive scanner. It reads characters from offset into parentElement according to the
     * parent's type. It returns the offset of the character that closed the parent (closing quote,
     * "]", "}", ">" or ")"), or of the last digit of a number. The caller's offset++ at the end of
     * the loop then steps past that character.
     */
    private static int parseExpression(String expression, int offset, ExpressionElement parentElement)
    {

        ExpressionElement newElement = null;

        // Recursive calls receive the already trimmed text, so trimming again changes nothing and
        // the offsets passed down stay valid.
        expression = expression.trim();

        String tmp = "";
        int parameterStart = 0;

        while (offset < expression.length())
        {

            boolean lastChar = (offset == (expression.length() - 1));
            char c = expression.charAt(offset);

            // Inside a string, every character is literal until the quote character that opened
            // it.
            if (parentElement instanceof ExpressionStringElement)
            {
                char quotChar = ((ExpressionStringElement) parentElement).getQuotationChar();
                if (c == quotChar)
                {
                    if (! lastChar )
                    {
                        // A doubled quote stands for one quote character. The post-increment here
                        // and the loop's increment skip both, so 'it''s' yields it's.
                        if (expression.charAt(offset + 1) == quotChar)
                        {
                            ((ExpressionStringElement) parentElement).append( expression.charAt(offset++) );
                        }
                        else
                        {
                            return offset;
                        }
                    }
                    else
                    {
                        return offset;
                    }
                }
                else
                {
                    ((ExpressionStringElement) parentElement).append(c);
                }
            }
            else if (parentElement instanceof ExpressionFieldElement)
            {
                // Field, special-field and variable names take every character up to their closing
                // bracket. They cannot contain nested elements.
                ExpressionFieldElement fe = (ExpressionFieldElement) parentElement;
                if (c == ']')
                {
                    return offset;
                }
                else
                {
                    fe.setFieldName(fe.getFieldName() + c);
                }
            }
            else if (parentElement instanceof ExpressionSpecialFieldElement )
            {
                ExpressionSpecialFieldElement fe = (ExpressionSpecialFieldElement) parentElement;
                if (c == '}')
                {
                    return offset;
                }
                else
                {
                    fe.setFieldName(fe.getFieldName() + c);
                }
            }
            else if (parentElement instanceof ExpressionVariableElement)
            {
                ExpressionVariableElement fe = (ExpressionVariableElement) parentElement;

                if (c == '>')
                {
                    return offset;
                }
                else
                {
                    fe.setFieldName(fe.getFieldName() + c);
                }
            }
            else if (parentElement instanceof ExpressionNumericElement)
            {
                // The numeric value is parsed again after each digit or dot, so it stays current
                // even when the text ends inside the number.
                ExpressionNumericElement ne = (ExpressionNumericElement) parentElement;
                if ((c >= '0' && c <= '9') || c == '.')
                {
                    ne.setStringValue(ne.getStringValue() + c);
                    ne.setValue( ExpressionUtils.parseDouble(ne.getStringValue())  );
                }
                else
                {
                    ne.setValue( ExpressionUtils.parseDouble( ne.getStringValue())  );
                    // Returns the position of the last digit, not of the character that ended the
                    // number, so the caller's increment lands on that character and it is scanned
                    // again in the parent.
                    return offset - 1;
                }
            }
            else
            {
                // Base, plain and function elements: each character either opens a child, ends a
                // parameter or call, adds an operator, or collects into tmp as a possible function
                // name.
                if (c == '"' || c == '\'')
                {
                    newElement = new ExpressionStringElement();
                    ((ExpressionStringElement) newElement).setQuotationChar(c);
                }
                else if (c == '[')
                {
                    newElement = new ExpressionFieldElement();
                }
                else if (c == '{')
                {
                    newElement = new ExpressionSpecialFieldElement();
                }
                 else if (c == '<')
                {
                    newElement = new ExpressionVariableElement();
                }
                else if (c == '(')
                {
                    // "(" creates a function only when name text precedes it. A bare "(" creates
                    // no element, so grouping parentheses add no nesting: "2*(1+2)" gets the same
                    // children as "2*1+2".
                    if (tmp.compareToIgnoreCase("") != 0)
                    {
                        newElement = new ExpressionFunctionElement();
                        ((ExpressionFunctionElement) newElement).setFunctionName(tmp.trim());
                    }
                }
                else if (c == ')')
                {
                    // ")" ends a function after grouping its last parameter. In any other parent
                    // it is skipped.
                    if (parentElement instanceof ExpressionFunctionElement)
                    {
                        groupParameter(parentElement, parameterStart);
                        return offset;
                    }
                }
                else if ((c >= '0' && c <= '9') || c == '.')
                {
                    // Steps back one so that, after the shared offset++ below, the numeric child
                    // starts on this digit.
                    newElement = new ExpressionNumericElement();
                    offset--;
                }
                else if ( c == ',' )
                {
                    // Closes the current parameter and records where the next parameter's children
                    // begin.
                    groupParameter(parentElement, parameterStart);
                    parameterStart = parentElement.getChildElements().size();
                }
                else if (c == '+' || c == '&' || c == '-' || c == '*' || c == '/')
                {
                    // Operators become flat siblings of their operands. eval combines them later
                    // in the order they were added.
                    newElement = new ExpressionOperatorElement();
                    ((ExpressionOperatorElement) newElement).setOperator("" + c);
                    parentElement.getChildElements().add(newElement);
                    newElement = null;
                }
                else if ( (c =='n' || c=='N') && tmp.trim().length() == 0  )
                {
                    // The check runs only when no name text has been collected, so an "n" inside a
                    // word is not taken for "not".
                    int offtmp = peekNotOperator( expression , offset , parentElement);
                    if ( offtmp != -1 )
                    {
                        // One less than the offset after "not", because the loop's own increment
                        // follows.
                        offset = offtmp - 1;
                        newElement = new ExpressionOperatorElement();
                        ((ExpressionOperatorElement) newElement).setOperator("Not");
                        parentElement.getChildElements().add(newElement);
                        newElement = null;
                    }
                    else
                    {
                        tmp += c;
                    }

                }
                else
                {
                    // Any other character, including spaces, collects into tmp. That is why
                    // function names are trimmed.
                    tmp += c;
                }

                // Adds the child, skips its opening character, and lets the recursion fill it. The
                // returned closing position is stepped over by the offset++ below.
                if (newElement != null)
                {
                    parentElement.getChildElements().add(newElement);
                    offset++;
                    tmp = "";
                    offset = parseExpression(expression, offset, newElement);
                    newElement = null;
                }
            }

            offset++;
        }

        // Reached when the text ends before a closing character. The value is then at or past the
        // text's length.
        return offset;
    }

    // joins the terms and operators of one function parameter into a single element
    private static void groupParameter( ExpressionElement function , int start )
    {
        // Makes each function argument a single child. For Sum(1+2, 3), the children [1,+,2]
        // become one plain element at the comma, while 3 stays as a direct child because it is
        // alone.
        ArrayList children = function.getChildElements();
        // Zero or one child since start needs no wrapper. That one child already serves as the
        // whole parameter.
        if ( children.size() - start > 1 )
        {
            ExpressionElement parameter = new ExpressionElement();
            while ( children.size() > start )
                parameter.getChildElements().add( children.remove( start ) );
            children.add( parameter );
        }
    }

    /**
     * The root is always a plain element, even for a single value. The offset returned by the scan
     * is not used.
     */
    public static ExpressionElement Parse(String expression)
    {
        ExpressionElement baseElement = new ExpressionElement();

        ExpressionParser.parseExpression(expression, 0, baseElement);

        return baseElement;
    }

    public static boolean isEvalAutoSense() {
        return evalAutoSense;
    }

    /**
     * Changes the static setting for every parser at once.
     */
    public static void setEvalAutoSense(boolean evalAutoSense) {
        ExpressionParser.evalAutoSense = evalAutoSense;
    }


    /**
     * Replaces each bracketed token such as [a] or <b.c> found in plain text with the dictionary
     * value's toString(). Tokens that are not in the dictionary are left as they are.
     */
    public static String replaceVariables(String expression,ExpressionDictionary dic)
    {
        // Matches an opening "{", "[" or "<", then word characters or dots, then a closing "}",
        // "]" or ">". The opening and closing kinds do not have to pair, so "{a]" also matches.
        Pattern p = Pattern.compile("[{\\[<]([\\w\\.\\d])+[}\\]>]");

        Matcher m = p.matcher(expression);

        StringBuffer sb = new StringBuffer();
        boolean result = m.find();
        while(result)
        {
          // Unlike eval, the lookup key is the matched text exactly as written, brackets included
          // and without lowercasing.
          String part = expression.substring( m.start(), m.end() );
          // Values are quoted because appendReplacement treats "$" and "\" specially. An unmatched
          // token needs no quoting, since it can hold only word characters, dots and bracket
          // characters.
          if ( dic.containsKey(part) )
              m.appendReplacement( sb , Matcher.quoteReplacement( dic.get(part).toString() ) );
          else
              m.appendReplacement( sb , part );
        result = m.find();
        }
        // Copies the text after the last match. Without this step, the rest of the input would be
        // lost.
        m.appendTail(sb);

        return sb.toString();
    }

}
