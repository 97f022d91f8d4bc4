/*
 * HashMap that lower-cases keys on put, get and containsKey, so lookups ignore case. fromJson
 * turns JSON object text into a dictionary and recurses, so nested objects become dictionaries and
 * arrays become Object[].
 */
package eu.fenvatia.parsers;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpressionDictionary extends HashMap<String, Object>
{
    @Override
    public Object put(String key, Object value)
    {
        return super.put(key.toLowerCase(), value);
    }

    @Override
    public Object get(Object key)
    {
        // Keys must be Strings: any other type throws ClassCastException, and a null key throws
        // NullPointerException.
        return super.get(((String) key).toLowerCase());
    }

    @Override
    public boolean containsKey(Object key)
    {
        return super.containsKey(((String) key).toLowerCase());
    }

    public static ExpressionDictionary fromJson(String json)
    {
        // The cast holds because a JSONObject always comes back as a dictionary.
        return (ExpressionDictionary) fromJsonValue(new JSONObject(json));
    }

    private static Object fromJsonValue(Object value)
    {
        if (value instanceof JSONObject)
        {
            JSONObject object = (JSONObject) value;
            ExpressionDictionary dic = new ExpressionDictionary();
            for (String key : object.keySet())
                dic.put(key, fromJsonValue(object.get(key)));
            return dic;
        }
        if (value instanceof JSONArray)
        {
            JSONArray array = (JSONArray) value;
            Object[] ret = new Object[array.length()];
            for (int i = 0; i < ret.length; i++)
                ret[i] = fromJsonValue(array.get(i));
            return ret;
        }
        // JSON null maps to Java null; other scalars are returned as they are.
        return JSONObject.NULL.equals(value) ? null : value;
    }
}
