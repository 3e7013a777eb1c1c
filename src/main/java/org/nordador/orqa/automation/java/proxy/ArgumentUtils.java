package org.nordador.orqa.automation.java.proxy;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the launcher's command line, and packs agent arguments into the single string that
 * loadAgent and the standby system property can carry.
 */
public class ArgumentUtils {

    /**
     * Each "--key" takes the next argument as its value unless that one starts with "--" too; a
     * key without a value, such as "--attach", maps to null.
     */
    public static HashMap<String, String> parseArgs(String[] args) {
        // LinkedHashMap keeps command-line order; a repeated key keeps its first position but
        // takes the last value.
        HashMap<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String key = args[i];
            String value = null;
            // A value starting with "--" cannot be passed, since it is read as the next key; "-5"
            // is still a value.
            if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                value = args[++i];
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Gives "key=value" entries joined by ','. Keys and values are URL-encoded, so the result is
     * plain ASCII and no '=' or ',' inside them is mistaken for a separator. A null value is
     * written as the key alone, which keeps it apart from an empty value ("key=").
     */
    public static String encodeArgs(Map<String, String> args) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : args.entrySet()) {
            if (result.length() > 0) {
                // Example: {a=1, b=null, c="x,y"} gives a=1,b,c=x%2Cy.
                result.append(',');
            }
            result.append(encode(entry.getKey()));
            if (entry.getValue() != null) {
                result.append('=').append(encode(entry.getValue()));
            }
        }
        return result.toString();
    }

    /**
     * The inverse of encodeArgs, keeping the encoded order. Null or empty input gives an empty map.
     */
    public static Map<String, String> decodeArgs(String encodedArgs) {
        Map<String, String> result = new LinkedHashMap<>();
        // A map holding only an empty key with a null value encodes to "", so it comes back as an
        // empty map.
        if (encodedArgs == null || encodedArgs.isEmpty()) {
            return result;
        }
        // Splitting on ',' and on the first '=' works because encoded keys and values hold neither
        // character.
        for (String entry : encodedArgs.split(",")) {
            int separator = entry.indexOf('=');
            if (separator == -1) {
                // An entry without '=' has a null value, the inverse of encodeArgs.
                result.put(decode(entry), null);
            }
            else {
                result.put(decode(entry.substring(0, separator)), decode(entry.substring(separator + 1)));
            }
        }
        return result;
    }

    // The String charset overloads are used because the agent may run on Java 8.
    private static String encode(String text) {
        try {
            // URLEncoder writes a space as '+', which decode turns back into a space.
            return URLEncoder.encode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
