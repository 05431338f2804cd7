package de.brilaro.cewe.applib.core.utils

/**
 * The repository the emoji font bundle (androidx.emoji:emoji-bundled) is downloaded from when no
 * font provider serves the font; a setting so another repository can stand in.
 */
const val EMOJI_COMPAT_BUNDLE_REPO_PROPERTY = "de.brilaro.emojicompat.bundleRepo"
private const val DEFAULT_BUNDLE_REPO = "https://dl.google.com/dl/android/maven2"

/**
 * The URL of the bundle of the emoji version the app uses, e.g.
 * REPO/androidx/emoji/emoji-bundled/1.1.0/emoji-bundled-1.1.0.aar.
 */
internal fun emojiCompatBundleUrlInit(): String {
    val version = EmojiCompatHook.extractCurrentlyUsedEmojiCompatVersion() ?: "1.1.0"
    val repo = System.getProperty(EMOJI_COMPAT_BUNDLE_REPO_PROPERTY, DEFAULT_BUNDLE_REPO).trimEnd('/')
    return "$repo/androidx/emoji/emoji-bundled/$version/emoji-bundled-$version.aar"
}
