/*
 * Installs a font-provider helper for EmojiCompat that first asks the regular font provider. When
 * that provider's package cannot be found, it instead downloads a zip bundle and extracts the
 * emoji font into the app's files directory. The bundle URL is remembered in private shared
 * preferences, so the download is skipped while the cached file exists and the URL is unchanged.
 * Whichever source supplies the font, buildTypeface copies it into the same local file, registers
 * that file with the native FontDatabase and lets the default helper build the Typeface from the
 * local copy.
 */
package de.brilaro.cewe.applib.core.utils

import android.content.ContentResolver
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.pm.PackageManager.NameNotFoundException
import android.database.ContentObserver
import android.graphics.Typeface
import android.net.Uri
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import androidx.emoji.text.FontRequestEmojiCompatConfig
import de.brilaro.android.emojicompat.EmojiCompatProvider
import de.brilaro.bellerophonjni.api.FontDatabase
import de.brilaro.bellerophonjni.api.RawFont
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.slf4j.LoggerFactory

object EmojiCompatHook {

    /**
     * Path of the font file inside the downloaded bundle
     */
    private const val EMOJI_COMPAT_BUNDLE_FONT_FILENAME = "assets/NotoColorEmojiCompat.ttf"

    /**
     * Fallback and provider fonts share this one file in filesDir, so each copy overwrites the
     * previous one.
     */
    private const val LOCAL_EMOJI_FILENAME = "EmojiCompatFont.ttf"

    private const val PREFS_NAME = "EmojiCompatFontPreferences"

    /**
     * Holds the bundle URL of the last successful extraction; a different current URL forces a new
     * download.
     */
    private const val PREFS_KEY_BUNDLE_URL = "bundleVersionDownloadUrl"

    internal val EMOJI_COMPAT_BUNDLE_URL by lazy { emojiCompatBundleUrlInit() }

    /**
     * Reads the first line of the emoji-appcompat version resource on the classpath, and logs an
     * error and returns null when the resource is absent or empty.
     */
    internal fun extractCurrentlyUsedEmojiCompatVersion(): String? =
        EmojiCompatHook::class.java.classLoader
            ?.getResourceAsStream("META-INF/androidx.emoji_emoji-appcompat.version")
            ?.use { it.bufferedReader().readLine() }
            ?: run {
                LoggerFactory.getLogger(EmojiCompatHook::class.java)
                    .error("Failed to extract currently used EmojiCompat version")
                null
            }

    @JvmStatic
    fun init() {
        EmojiCompatProvider.setFontProviderHelper(object : FontRequestEmojiCompatConfig.FontProviderHelper() {

            // Default helper that does the real provider lookup, observer handling and Typeface
            // creation; the overrides below wrap it.
            var delegate: FontRequestEmojiCompatConfig.FontProviderHelper =
                FontRequestEmojiCompatConfig.FontProviderHelper()

            /**
             * Strategy if the provider is missing:
             * - Grab EMOJI_COMPAT_BUNDLE_URL/EMOJI_COMPAT_BUNDLE_FONT_FILENAME
             */
            private fun fetchEmojiFontFromBundleFallback(context: Context): FontsContractCompat.FontFamilyResult {
                // Stays 0 on success and becomes 2 when download or extraction throws; it goes
                // into the FontInfo result code, while the family status passed below stays 0.
                var resultCode = 0
                // The returned URI points at this file whether or not the download succeeded.
                val fontFile = File(context.filesDir, LOCAL_EMOJI_FILENAME).also { file ->
                    try {
                        provideEmojiFileFromBundleUrl(context, file)
                    } catch (e: IOException) {
                        LoggerFactory.getLogger(javaClass)
                            .error("Failed Loading EmojiCompatFont Fallback", e)
                        resultCode = 2
                    }
                }

                return FontsContractCompat.FontFamilyResult(
                    /*statusCode*/
                    0,
                    arrayOf(
                        FontsContractCompat.FontInfo(
                            /*uri*/
                            fontFile.toUri(),
                            /*ttcIndex*/
                            0,
                            /*weight*/
                            400,
                            /*italic*/
                            false,
                            /*resultCode*/
                            resultCode,
                        )
                    ),
                )
            }

            private fun provideFileFromContentUri(context: Context, inputContentUri: Uri, outFile: File) {
                // Fallback fonts already live in the target file, so copying the file onto itself
                // is skipped.
                if (inputContentUri == outFile.toUri()) {
                    return
                }

                val contentResolver: ContentResolver = context.contentResolver
                contentResolver.openInputStream(inputContentUri)!!
                    .use { inputStream ->
                        if (inputStream.available() != outFile.length().toInt()) {
                            // Copies only when the stream's available byte count differs from the
                            // local file length, so a cached copy of the same size is kept.
                            FileOutputStream(outFile).use { outputStream ->
                                inputStream.copyTo(outputStream)
                            }
                        }
                    }
            }

            /**
             * Loads font asset from remote zip. The local file is cached.
             */
            private fun provideEmojiFileFromBundleUrl(context: Context, outFile: File) {
                val prefs = context.getSharedPreferences(
                    /* name = */ PREFS_NAME,
                    /* mode = */ MODE_PRIVATE,
                )

                // The network is skipped only when the file exists and the stored URL equals the
                // current one; a missing file always triggers a download.
                if (outFile.exists()) {
                    val lastDownloadedUrl = prefs.getString(PREFS_KEY_BUNDLE_URL, null)
                    if (lastDownloadedUrl == EMOJI_COMPAT_BUNDLE_URL) {
                        LoggerFactory.getLogger(javaClass)
                            .info("Skipped loading EmojiCompatFont Fallback from $EMOJI_COMPAT_BUNDLE_URL ...")
                        return
                    }
                }

                LoggerFactory.getLogger(javaClass)
                    .info("Loading EmojiCompatFont Fallback from $EMOJI_COMPAT_BUNDLE_URL ...")

                val bundleUrl = EMOJI_COMPAT_BUNDLE_URL
                val url = URL(bundleUrl)
                val inputStream = url.openStream()
                // Closing the zip stream also closes the URL stream opened just above.
                ZipInputStream(inputStream).use { zipInputStream ->
                    var zipEntry: ZipEntry? = zipInputStream.nextEntry

                    do {
                        // Reaching the end of the zip without the font entry throws
                        // FileNotFoundException, an IOException that the fallback caller catches.
                        if (zipEntry == null) {
                            throw FileNotFoundException("$EMOJI_COMPAT_BUNDLE_URL/$EMOJI_COMPAT_BUNDLE_FONT_FILENAME")
                        }

                        // Entry names must match exactly, including the assets/ prefix.
                        if (zipEntry.name == EMOJI_COMPAT_BUNDLE_FONT_FILENAME) {
                            FileOutputStream(outFile).use { fileOutputStream ->
                                zipInputStream.copyTo(fileOutputStream)
                            }
                            break
                        }

                        zipEntry = zipInputStream.nextEntry
                    } while (true)
                }

                // Written synchronously and only after the font was extracted, so a failed
                // download keeps the old URL and the next call tries again.
                prefs.edit(commit = true) {
                    putString(PREFS_KEY_BUNDLE_URL, EMOJI_COMPAT_BUNDLE_URL)
                }
            }

            // A NameNotFoundException from the delegate, raised when the provider package cannot
            // be found, switches to the bundle download; other exceptions propagate.
            override fun fetchFonts(context: Context, request: FontRequest): FontsContractCompat.FontFamilyResult {
                return try {
                    delegate.fetchFonts(context, request)
                } catch (e: NameNotFoundException) {
                    fetchEmojiFontFromBundleFallback(context)
                }
            }

            override fun buildTypeface(context: Context, font: FontsContractCompat.FontInfo): Typeface {
                // The URI string doubles as the FontDatabase id, and fontInfo keeps the requested
                // index, weight, style and result code but points at the local file.
                val localFont = object {
                    val file = File(context.filesDir, LOCAL_EMOJI_FILENAME)
                    val uri = file.toUri()

                    val fontInfo = FontsContractCompat.FontInfo(uri, font.ttcIndex, font.weight, font.isItalic, font.resultCode)
                    val id = uri.toString()
                }

                // The file must be filled before registration, because the accessor below opens it
                // whenever a raw font is created.
                provideFileFromContentUri(context, font.uri, localFont.file)

                FontDatabase.getInstance()
                    .registerNonBasicFont(
                        localFont.id,
                        true,
                        object : FontDatabase.FontDataAccessor {
                            // Opens a new stream on the local file for each call.
                            override fun createRawFont(): RawFont {
                                return RawFont(
                                    FileInputStream(localFont.file),
                                    localFont.id,
                                )
                            }
                        },
                    )

                // The delegate builds the Typeface from the local copy rather than from the
                // provider URI.
                return delegate.buildTypeface(context, localFont.fontInfo)
            }

            // Observer registration and removal pass straight to the default helper.
            override fun registerObserver(context: Context, uri: Uri, observer: ContentObserver) {
                delegate.registerObserver(context, uri, observer)
            }

            override fun unregisterObserver(context: Context, observer: ContentObserver) {
                delegate.unregisterObserver(context, observer)
            }
        })
    }

}
