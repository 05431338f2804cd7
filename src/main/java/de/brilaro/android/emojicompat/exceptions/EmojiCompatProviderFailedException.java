package de.brilaro.android.emojicompat.exceptions;

/**
 * The emoji font could not be had from the font provider (nor its fallback).
 */
public class EmojiCompatProviderFailedException extends Exception {

	public EmojiCompatProviderFailedException(String message) {
		super(message);
	}

	public EmojiCompatProviderFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
