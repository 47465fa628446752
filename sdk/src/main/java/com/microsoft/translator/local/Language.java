package com.microsoft.translator.local;

import com.microsoft.translator.service.app.TextLanguage;

/**
 * Language supported for the text translation service.
 */
@SuppressWarnings("WeakerAccess")
public class Language {

    /**
     * Language code.
     */
    public String code;

    /**
     * Language name.
     */
    public String name;

    /**
     * Language native name.
     */
    public String nativeName;

    /**
     * This language can be used in the translator library.
     */
    public boolean isOnDevice;

    /**
     * Fields are copied one by one from the service model, which must not be null. Later changes
     * to these public fields leave the model unchanged.
     */
    Language(TextLanguage model) {
        this.code = model.code;
        this.name = model.name;
        this.nativeName = model.nativeName;
        this.isOnDevice = model.isOnDevice;
    }

    @Override
    public String toString() {
        return "Language{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", nativeName='" + nativeName + '\'' +
                ", isOnDevice=" + isOnDevice +
                '}';
    }
}
