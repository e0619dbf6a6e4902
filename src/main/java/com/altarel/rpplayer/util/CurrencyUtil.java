/*
 * Maps the device locale or an ISO 4217 currency code to a currency symbol, and a currency code to
 * a formatting Locale. All three methods are stateless and independent of each other.
 */
package com.altarel.rpplayer.util;

import java.util.Locale;

/**
 * Currency util
 *
 */
public class CurrencyUtil {
    private static final String DEFAULT_SYMBOL = "$";
    private static final String CURRENCY_RMB = "CNY";
    private static final String CURRENCY_POUND = "GBP";
    private static final String CURRENCY_EUR = "EUR";
    private static final String CURRENCY_RUB = "RUB";
    private static final String CURRENCY_THB = "THB";
    private static final String CURRENCY_YEN = "JPY";
    private static final String CURRENCY_INR = "INR";
    private static final String CURRENCY_KRW = "KRW";
    private static final String CURRENCY_VND = "VND";
    private static final String CURRENCY_USD = "USD";

    /**
     * Get the default monetary symbol from the system
     *
     * @return the default monetary symbol from the system
     */
    public static String getDefaultSymbol() {
        Locale locale = Locale.getDefault();
        // A null default locale gives "¥", unlike the "$" fallback at the end of the method.
        if (locale == null) return "¥";
        String uiLang = locale.getLanguage();
        // The full tag is kept so that British English can be told apart from other English
        // locales.
        String uiLanguageTag = locale.toLanguageTag();

        if (uiLang == null) {
            uiLang = "DEFAULT";
        }

        if (uiLang.equalsIgnoreCase("en")) {
            // ENGLISH UI

            final String UI_AREA_UK = "en-GB";
            // The tag must equal "en-GB" exactly, so "en-US" and "en-AU" both give "$".
            if (uiLanguageTag.equalsIgnoreCase(UI_AREA_UK)) {
                // UNITED KINGDOM
                return "£";
            } else {
                return "$";
            }
        } else if (uiLang.equalsIgnoreCase("es")) {
            // SPANISH UI
            return "€";
        } else if (uiLang.equalsIgnoreCase("de")) {
            // GERMAN UI
            return "€";
        } else if (uiLang.equalsIgnoreCase("fr")) {
            // French UI
            return "€";
        } else if (uiLang.equalsIgnoreCase("ja")) {
            // JAPAN UI
            return "¥";
        } else {
            // Any language not listed above, such as "zh", gives "$".
            return "$"; //In any unknown case we default to English
        }
    }

    /**
     * Returns "$" for codes that are not valid according to StringUtil and for codes without a
     * case below.
     */
    public static String getSymbol(String currencyCode) {
        String symbol = DEFAULT_SYMBOL;

        if (!StringUtil.isStringValid(currencyCode)) return symbol;

        // A String switch compares with equals, so matching is case-sensitive: "usd" and "cny"
        // both fall to the default "$".
        switch (currencyCode) {
            case CURRENCY_RMB:
                // CNY and JPY both map to "¥".
                symbol = "¥";
                break;
            case CURRENCY_POUND:
                symbol = "£";
                break;
            case CURRENCY_EUR:
                symbol = "€";
                break;
            case CURRENCY_RUB:
                symbol = "₽";
                break;
            case CURRENCY_THB:
                symbol = "฿";
                break;
            case CURRENCY_YEN:
                symbol = "¥";
                break;
            case CURRENCY_INR:
                symbol = "₹";
                break;
            case CURRENCY_KRW:
                symbol = "₩";
                break;
            case CURRENCY_VND:
                symbol = "₫";
                break;
            case CURRENCY_USD:
            default:
                break;
        }

        return symbol;
    }

    public static Locale getLocale(String currencyCode) {
        // Only an invalid code falls back to the device locale; a valid but unlisted code such as
        // "RUB" gets Locale.US.
        if (!StringUtil.isStringValid(currencyCode)) {
            return Locale.getDefault();
        }

        Locale locale = Locale.US;

        switch (currencyCode) {
            case CURRENCY_RMB:
                locale = Locale.CHINA;
                break;
            case CURRENCY_POUND:
                locale = Locale.UK;
                break;
            case CURRENCY_EUR:
                // Every EUR amount uses Locale.FRANCE, regardless of the user's country.
                locale = Locale.FRANCE;
                break;
            case CURRENCY_YEN:
                locale = Locale.JAPAN;
                break;
            case CURRENCY_KRW:
                locale = Locale.KOREA;
                break;
            case CURRENCY_USD:
                locale = Locale.US;
                break;
            default:
                break;
        }

        return locale;
    }
}
