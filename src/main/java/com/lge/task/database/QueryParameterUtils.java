/*
 * Reads single values out of a Uri's raw encoded query string. getQueryParameter finds the first
 * "key=" that starts the query or follows an '&' and decodes the value up to the next '&'.
 * readBooleanQueryParameter builds on it to turn that value into a flag with a default.
 */
package com.lge.task.database;

import android.net.Uri;

public class QueryParameterUtils {
    
    /**
     * A missing key gives defaultValue; "false" or "0" in any letter case gives false, and any
     * other value, even an empty one, gives true.
     */
    public static boolean readBooleanQueryParameter(Uri uri, String key, boolean defaultValue)
    {
        String flag = getQueryParameter(uri, key);
        return flag == null ? defaultValue :
                (!"false".equals(flag.toLowerCase()) && !"0".equals(flag.toLowerCase()));
    }
	
    public static String getQueryParameter(Uri uri, String key) {
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }

        int queryLength = query.length();
        int keyLength = key.length();
        int index = 0;

        // Searches resume just past each hit, so a key text that is not a whole name followed by '='
        // is skipped and the next occurrence is tried.
        do {
            index = query.indexOf(key, index);
            if (index == -1) {
                return null;
            }

            index += keyLength;

            // The key ends the query with no '=' after it, so there is no value.
            if (queryLength == index) {
                return null;
            }

            if (query.charAt(index) == '=' && (index == keyLength
                    || query.charAt(index - keyLength - 1) == '&')) {
                break;
            }
        } while (true);

        // Step over the '='; e.g. "a=1&flag=false" with key "flag" puts index at 9 and yields
        // "false".
        index++;

        int ampIndex = query.indexOf('&', index);

        String value = (ampIndex == -1)
                ? query.substring(index)
                : query.substring(index, ampIndex);

        return Uri.decode(value);
    }

}
