package de.brilaro.android.emojicompat

/**
 * One emoji: a pictograph (with its skin tone and variation selectors), a keycap, a flag of two
 * regional indicators, or such emoji joined by zero-width joiners.
 */
val emojiRegex: Regex = run {
    val pictograph = "(?:[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2300}-\\x{23FF}\\x{2B00}-\\x{2BFF}\\x{3030}\\x{303D}\\x{3297}\\x{3299}\\x{00A9}\\x{00AE}\\x{2122}\\x{2139}\\x{2194}-\\x{21AA}\\x{24C2}\\x{25AA}-\\x{25FE}]" +
            "[\\x{1F3FB}-\\x{1F3FF}]?\\x{FE0F}?)"
    val keycap = "(?:[0-9#*]\\x{FE0F}?\\x{20E3})"
    val flag = "(?:[\\x{1F1E6}-\\x{1F1FF}]{2})"
    Regex("(?:$flag|$keycap|$pictograph)(?:\\x{200D}(?:$pictograph))*")
}
