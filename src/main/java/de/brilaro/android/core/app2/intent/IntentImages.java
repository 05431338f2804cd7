package de.brilaro.android.core.app2.intent;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The images another app hands in with an intent (share, pick).
 */
public final class IntentImages {

	private IntentImages() {
	}

	/**
	 * @return the uris of the intent, each once, in the order given: the streams of a send
	 * (one or many), the items of its clip data and its data uri
	 */
	public static List<Uri> parseUris(Intent intent) {
		final List<Uri> uris = new ArrayList<>();
		if (intent == null) {
			return uris;
		}
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			final ArrayList<Parcelable> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (streams != null) {
				for (Parcelable p : streams) {
					if (p instanceof Uri) {
						add(uris, (Uri) p);
					}
				}
			}
		} else if (intent.getExtras() != null && intent.getExtras().get(Intent.EXTRA_STREAM) instanceof Uri) {
			add(uris, (Uri) intent.getExtras().get(Intent.EXTRA_STREAM));
		}
		final ClipData clip = intent.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				add(uris, clip.getItemAt(i).getUri());
			}
		}
		add(uris, intent.getData());
		return uris;
	}

	private static void add(List<Uri> uris, Uri uri) {
		if (uri != null && !uris.contains(uri)) {
			uris.add(uri);
		}
	}
}
