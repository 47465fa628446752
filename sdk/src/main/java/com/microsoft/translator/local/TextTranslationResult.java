package com.microsoft.translator.local;

import com.microsoft.translator.service.app.TranslationResult;

import java.util.List;

/**
 * Result of a text translation: the translated strings in {@link #data}, or an error.
 */
public class TextTranslationResult extends BaseResult {

    /**
     * Translated strings, in the order of the request; null on an error built locally.
     */
    public final List<String> data;

    public TextTranslationResult(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
        this.data = null;
    }

    public TextTranslationResult(TranslationResult model) {
        super(model.errorCode, model.errorMessage);
        this.data = model.data;
    }
}
