// Stand-in for the maker's com.fenrorex.universal.entity.language.Language: a language id and its engines.
package com.fenrorex.universal.entity.language

class Language(
    var id: Int = 0,
    var recognition: Engine = Engine(),
    var synthesis: Engine = Engine(),
    var translate: Engine = Engine()
) {
    /** An engine for this language: its language code (e.g. "en-US") and provider id. */
    class Engine(var language: String? = null, var provider: Int = 0)
}
