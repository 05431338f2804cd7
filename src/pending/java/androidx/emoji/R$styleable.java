/*
 * Attribute array for EmojiEditText, plus the index of maxEmojiCount within it.
 */
package androidx.emoji;

public final class R$styleable {
  public static final int[] EmojiEditText = new int[] { 2130969281 };
  
  public static final int EmojiEditText_maxEmojiCount = 0;
}
