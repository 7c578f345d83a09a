// Stand-in for the maker's ali library: the dictionary type the engine hands records (e.g. contacts) in.
package cz.dorvezo.ali;

import java.util.HashMap;

public class Json {

    public static class Dict extends HashMap<String, Object> {

        /** The value of the key as text, or null when absent. */
        public String getString(String key) {
            Object value = get(key);
            return value == null ? null : value.toString();
        }
    }
}
