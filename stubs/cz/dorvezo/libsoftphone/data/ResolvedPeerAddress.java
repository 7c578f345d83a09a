// Stand-in for the maker's SIP/messaging engine: a peer's number made readable, with its country (libphonenumber).
package cz.dorvezo.libsoftphone.data;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class ResolvedPeerAddress {
    private final String mUser;
    /** The parsed number when it is a valid phone number, else null. */
    private final Phonenumber.PhoneNumber mNumber;

    public ResolvedPeerAddress(String uri) {
        mUser = userPart(uri);
        String region = Locale.getDefault().getCountry();
        if (region.isEmpty()) {
            region = "US";
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number = null;
        try {
            number = util.parse(mUser, region);
            if (!util.isValidNumber(number)) {
                number = null;
            }
        } catch (NumberParseException e) {
            // not a phone number: shown as it is
        }
        mNumber = number;
    }

    /** "sip:+420 123@host;transport=tcp" -> "+420 123". */
    public static String userPart(String uri) {
        return uri == null ? "" : uri.trim().replaceFirst("(?i)^(sips?|tel):", "").replaceFirst("[@;].*", "");
    }

    /** The number in international format, or the user part of the uri when it is no valid number. */
    public String getHumanReadable() {
        if (mNumber == null) {
            return mUser;
        }
        return PhoneNumberUtil.getInstance().format(mNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /** The ISO region of the number (e.g. "CZ"), or "" when unknown. */
    public String getCountryOlympicCode() {
        if (mNumber == null) {
            return "";
        }
        String region = PhoneNumberUtil.getInstance().getRegionCodeForNumber(mNumber);
        return region == null ? "" : region;
    }
}
