package com.microsoft.translator.service.app;

import com.microsoft.translator.service.app.TranslationResult;

/** Contract of the Translator app's bound service, as Translator calls it. */
interface ITranslatorApi {
    TranslationResult translateTextArray(String apiKey, String category, String from, String to, in List<String> texts);

    boolean initializeOfflineEngines(String from, String to);
}
