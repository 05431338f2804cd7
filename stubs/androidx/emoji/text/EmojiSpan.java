// Stand-in for androidx.emoji.text.EmojiSpan (androidx.emoji:emoji, not served on Maven Central):
// marks one emoji in a text EmojiCompat processed; the platform's font draws it.
package androidx.emoji.text;

import android.text.style.CharacterStyle;
import android.text.TextPaint;

public class EmojiSpan extends CharacterStyle {
	@Override
	public void updateDrawState(TextPaint tp) {
	}
}
