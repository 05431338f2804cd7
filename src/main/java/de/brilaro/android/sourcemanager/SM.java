package de.brilaro.android.sourcemanager;

/**
 * The short name of the {@link SourceManager}.
 */
public final class SM extends SourceManager {
	private SM() {
	}
}
