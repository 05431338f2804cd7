package de.obberix.calvin.naming.geocoder

/** The language place names are asked for; [shortCode] is its ISO 639-1 code. */
enum class ReverseGeocoderLanguage(val shortCode: String) {
    DE("de"),
    EN("en"),
    FR("fr"),
    IT("it"),
    ES("es"),
    NL("nl"),
}

/** Names missing in the asked language fall back to this one. */
val DEFAULT_LANGUAGE_CODE = ReverseGeocoderLanguage.EN
