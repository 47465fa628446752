package com.microsoft.translator.service.app;

/**
 * A language of the service's text translation, as it sends it.
 */
public class TextLanguage {

    public String code;
    public String name;
    public String nativeName;
    public boolean isOnDevice;
}
