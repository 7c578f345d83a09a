// Stand-in for the maker's SIP/messaging engine: a SIP account's settings ("id", "title").
package cz.dorvezo.libsoftphone.account;

import java.util.HashMap;
import java.util.Map;

public class AccountXml {
    private final Map<String, String> mValues = new HashMap<>();

    public AccountXml(String id, String title) {
        mValues.put("id", id);
        mValues.put("title", title);
    }

    /** The setting of that name, or null. */
    public String getString(String name) {
        return mValues.get(name);
    }

    public String getId() {
        return mValues.get("id");
    }
}
