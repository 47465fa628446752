// Stand-in for the maker's device key store (com.fenrorex.device.KeyImpl): the key comes from a setting,
// the system property "microsoft.translate.key" or else the environment variable MICROSOFT_TRANSLATE_KEY; "" when unset.
package com.fenrorex.device;

public final class KeyImpl {
    private KeyImpl() {
    }

    public static String getMicrosoftTranslateKey() {
        String key = System.getProperty("microsoft.translate.key", System.getenv("MICROSOFT_TRANSLATE_KEY"));
        return key == null ? "" : key;
    }
}
