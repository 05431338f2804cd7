/*
 * Finds and removes emoji in text. All emoji are located with emojiRegex, and the ones EmojiCompat
 * can render are located from the EmojiSpans it adds. Unsupported emoji are the regex ranges that
 * are not exactly equal to one of the span ranges. The text watchers run these deletions from
 * afterTextChanged inside a FlatLock, since deleting from the Editable fires the watcher again.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars

import android.content.Context
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.widget.Toast

import androidx.emoji.text.EmojiCompat
import androidx.emoji.text.EmojiSpan

import de.brilaro.android.core.concurrent.main
import de.brilaro.android.emojicompat.emojiRegex
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction
import de.brilaro.core.concurrent.Forked

import std.RefObject
import std.concurrent.FlatLock

object UtilEmojiCleaner {

    // ranges of the emojis EmojiCompat is able to render
    private fun getNotoColorEmojiRanges(input: CharSequence?): List<IntRange> {
        if (input == null) {
            return emptyList()
        }
        val inputString = input.toString()
        // REPLACE_STRATEGY_ALL and an unlimited count make EmojiCompat span every emoji it knows.
        // A result that is not Spanned yields no ranges.
        val processedEmojis = EmojiCompat.get().process(inputString, 0, inputString.length, Int.MAX_VALUE, EmojiCompat.REPLACE_STRATEGY_ALL)
        if (processedEmojis !is Spanned) {
            return emptyList()
        }
        val emojiSpans = processedEmojis.getSpans(0, inputString.length, EmojiSpan::class.java)
        return emojiSpans.mapTo(ArrayList(emojiSpans.size)) {
            // Span ends are exclusive and IntRange is inclusive, so a span from 3 to 5 becomes
            // 3..4.
            IntRange(processedEmojis.getSpanStart(it), processedEmojis.getSpanEnd(it) - 1)
        }
    }

    private fun getUnicodeEmojiRanges(input: CharSequence?): List<IntRange> {
        return emojiRegex.findAll(input ?: "").map { it.range }.toList()
    }

    @JvmStatic
    fun hasEmojis(input: CharSequence?): Boolean {
        // Null input counts as empty, so the result is false.
        return emojiRegex.containsMatchIn(input ?: "")
    }

    @JvmStatic
    fun withoutEmojis(input: CharSequence?): String {
        return (input ?: "").replace(emojiRegex, "")
    }

    private fun deleteRanges(input: Editable?, emojiRanges: List<IntRange>): List<String> {
        if (input == null) {
            return emptyList()
        }
        val deletedEmojis = ArrayList<String>(emojiRanges.size)
        // Texts are captured before any deletion, in the order of the given ranges.
        emojiRanges.forEach { deletedEmojis.add(input.substring(it)) }
        // delete from the end so the remaining ranges stay valid
        emojiRanges
            .sortedByDescending { it.last }
            .forEach {
                // The range end is inclusive, so last + 1 is passed as the exclusive end.
                input.delete(it.first, it.last + 1)
            }
        return deletedEmojis
    }

    @JvmStatic
    fun deleteAllEmojis(input: Editable?): List<String> {
        return deleteRanges(input, getUnicodeEmojiRanges(input))
    }

    @JvmStatic
    fun deleteUnsupportedEmojis(input: Editable?): List<String> {
        // List subtraction drops only ranges equal to a span range; a regex match that covers a
        // different span of text is still deleted.
        return deleteRanges(input, getUnicodeEmojiRanges(input) - getNotoColorEmojiRanges(input))
    }

    @JvmStatic
    fun getUnsupportedEmojiDeletingTextWatcher(context: Context): TextWatcher {
        return object : TextWatcher {
            var guard = FlatLock()

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) = guard.tryLocked {
                // The analytics issue is reported only when something was actually removed.
                if (deleteUnsupportedEmojis(s).isEmpty()) {
                    return@tryLocked
                }
                Forked.forkRunIgnoreInterrupt {
                    AbsApplicationCewe.getAnalytics(context).eventIssue(IssueAction.EMOJI_EDITOR)
                }
            }
        }
    }

    @JvmStatic
    fun getEmojiDeletingTextWatcher(enableDeletionReference: RefObject<Boolean>): TextWatcher {
        return object : TextWatcher {
            var guard = FlatLock()

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) = guard.tryLocked {
                // The flag is read on every change, so deletion can be switched on and off without
                // replacing the watcher.
                if (!enableDeletionReference.get()) {
                    return@tryLocked
                }

                deleteAllEmojis(s)
            }
        }
    }

    @JvmStatic
    fun showEmojiNotSupportedToast(context: Context) = main.runNow {
        Toast.makeText(context, context.getText(R.string.refinement_emoji_not_supported), Toast.LENGTH_SHORT).show()
    }
}
