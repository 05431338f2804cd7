// Stand-in for androidx.emoji.text.EmojiCompat (androidx.emoji:emoji, not served on Maven Central):
// process() marks each emoji of the text with an EmojiSpan, found by the platform's ICU emoji
// properties; drawing is left to the platform's own emoji font.
package androidx.emoji.text;

import android.icu.lang.UCharacter;
import android.icu.lang.UProperty;
import android.text.SpannableString;
import android.text.Spanned;

public class EmojiCompat {
	public static final int REPLACE_STRATEGY_DEFAULT = 0;
	public static final int REPLACE_STRATEGY_ALL = 1;
	public static final int REPLACE_STRATEGY_NON_EXISTENT = 2;

	private static final int ZWJ = 0x200D;
	private static final int VARIATION_SELECTOR_16 = 0xFE0F;

	private static final EmojiCompat INSTANCE = new EmojiCompat();

	public static EmojiCompat get() {
		return INSTANCE;
	}

	/**
	 * Spans each emoji (with its modifiers, variation selectors and zero-width-joined parts) between
	 * start and end, at most maxEmojiCount of them; the text is returned unchanged when it has none.
	 */
	public CharSequence process(CharSequence charSequence, int start, int end, int maxEmojiCount, int replaceStrategy) {
		SpannableString result = null;
		int count = 0;
		int i = start;
		while (i < end && count < maxEmojiCount) {
			int cp = Character.codePointAt(charSequence, i);
			if (!isEmojiStart(cp)) {
				i += Character.charCount(cp);
				continue;
			}
			int emojiEnd = i + Character.charCount(cp);
			while (emojiEnd < end) {
				int next = Character.codePointAt(charSequence, emojiEnd);
				if (next == VARIATION_SELECTOR_16 || UCharacter.hasBinaryProperty(next, UProperty.EMOJI_MODIFIER)
						|| (next >= 0xE0020 && next <= 0xE007F)) {
					emojiEnd += Character.charCount(next);
				} else if (next == ZWJ && emojiEnd + 1 < end) {
					int joined = Character.codePointAt(charSequence, emojiEnd + 1);
					emojiEnd += 1 + Character.charCount(joined);
				} else if (UCharacter.hasBinaryProperty(cp, UProperty.REGIONAL_INDICATOR)
						&& UCharacter.hasBinaryProperty(next, UProperty.REGIONAL_INDICATOR) && emojiEnd == i + Character.charCount(cp)) {
					emojiEnd += Character.charCount(next);
				} else {
					break;
				}
			}
			if (result == null) {
				result = new SpannableString(charSequence);
			}
			result.setSpan(new EmojiSpan(), i, emojiEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			count++;
			i = emojiEnd;
		}
		return result == null ? charSequence : result;
	}

	private static boolean isEmojiStart(int cp) {
		// digits, '#' and '*' carry the emoji property but are emoji only as keycaps
		if (cp < 0x80) {
			return false;
		}
		return UCharacter.hasBinaryProperty(cp, UProperty.EMOJI_PRESENTATION)
				|| UCharacter.hasBinaryProperty(cp, UProperty.EXTENDED_PICTOGRAPHIC)
				|| UCharacter.hasBinaryProperty(cp, UProperty.REGIONAL_INDICATOR);
	}
}
