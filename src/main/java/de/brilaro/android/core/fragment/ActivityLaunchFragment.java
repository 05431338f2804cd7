package de.brilaro.android.core.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.concurrent.CountDownLatch;

import de.brilaro.android.core.concurrent.main;

/**
 * A headless fragment that starts an activity for a result and lets a background thread wait for
 * that result.
 */
public class ActivityLaunchFragment extends Fragment {
	private final CountDownLatch mDone = new CountDownLatch(1);
	private int mRequestCode;
	private int mResultCode;
	private Intent mResult;
	private Throwable mFailure;

	/**
	 * Starts the intent and blocks until the activity returns; must not be called from the main
	 * thread.
	 *
	 * @return the result intent, or null if the activity returned no data
	 * @throws ActivityLaunchFailedException when the activity can not be started or was cancelled
	 */
	public Intent waitForActivityResult(Intent intent, int requestCode) throws InterruptedException, ActivityLaunchFailedException {
		main.assertNotInMain();
		mRequestCode = requestCode;
		main.run(() -> {
			try {
				startActivityForResult(intent, requestCode);
			} catch (ActivityNotFoundException | IllegalStateException e) {
				mFailure = e;
				mDone.countDown();
			}
		});
		mDone.await();
		if (mFailure != null) {
			throw new ActivityLaunchFailedException("can not start " + intent, mFailure);
		}
		if (mResultCode != Activity.RESULT_OK) {
			throw new ActivityLaunchFailedException("cancelled: " + intent, mResult);
		}
		return mResult;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == mRequestCode) {
			mResultCode = resultCode;
			mResult = data;
			mDone.countDown();
		}
	}
}
