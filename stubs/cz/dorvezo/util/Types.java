// Stand-in for the maker's util library: lenient conversions of loosely typed values (stream attributes, transients).
package cz.dorvezo.util;

public class Types {

    /** Boolean as is, "true"/"1" and "false"/"0", a number is true when not zero; anything else gives the default. */
    public static boolean toBool(Object value, boolean def) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true") || text.equals("1")) {
                return true;
            }
            if (text.equalsIgnoreCase("false") || text.equals("0")) {
                return false;
            }
        }
        return def;
    }

    /** The value as text; null stays null. */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }
}
