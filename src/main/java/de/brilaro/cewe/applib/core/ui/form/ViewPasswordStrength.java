package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.databinding.PasswordStrengthViewBinding;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.xtci.model.PasswordPolicy;

import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Shows the password strength by checking some rules:<br>
 * <ul>
 * <li>Compares the password with the mail adress and personal information <br>(name, birthday)</li>
 * <li>Adds strength points for any type (letters, upperletters, specialchars, digits)</li>
 * <li>Checks a minimum length</li>
 * </ul>
 */
public class ViewPasswordStrength extends FrameLayout {

	/**
	 * Defaults stand until the policy loads, and stay if loading fails.
	 */
	private final ViewThreads mThreads = new ViewThreads(this);
	private int mYellowLimit = 4;
	private int mGreenLimit = 8;
	private int mMinLength = 8;

	private PasswordStrengthViewBinding mBinding;

	public ViewPasswordStrength(@NonNull Context context) {
		this(context, null);
	}

	public ViewPasswordStrength(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewPasswordStrength(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public ViewPasswordStrength(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mBinding = PasswordStrengthViewBinding.inflate(LayoutInflater.from(context), this, true);

		mBinding.passwordStrengthHintIcon.setOnClickListener(v -> {
			new PasswordStrengthHintOverlay(getContext()).show();
		});

		// Loaded off the main thread; the limits are written under the mThreads lock that
		// showStrength reads them under.
		mThreads.forkIgnoreInterrupt(() -> {
			try {
				PasswordPolicy passwordPolicy = AbsApplicationCewe.getXtciService(context).getOrderingDetails().getContent().getPasswordPolicy();
				synchronized (mThreads) {
					mMinLength = passwordPolicy.getMinCharacters();
					mYellowLimit = passwordPolicy.getYellowWord();
					mGreenLimit = passwordPolicy.getGreenWord();
				}
			} catch (Exception e) {
				Logger.getLogger(ViewPasswordStrength.class.getName()).warning("Failed to get passwordPolicy from xtci");
			}
		});
	}

	private final Pattern mPatternUpperLowerCase = Pattern.compile("([a-z].*[A-Z])|([A-Z].*[a-z])");
	/**
	 * Anything but an ASCII letter or digit counts, so spaces and umlauts do too.
	 */
	private final Pattern mPatternSpecial = Pattern.compile("([^a-zA-Z0-9])");
	private final Pattern mPatternLetters = Pattern.compile("([a-zA-Z])");
	private final Pattern mPatternNumbers = Pattern.compile("([0-9])");


	/**
	 * Shows the strength of password
	 *
	 * @param eMail    The full mail address in String form is required! Sets a checkpoint to its user name so that it
	 *                 isn't the same string like in the password.
	 */
	public void showStrength(CharSequence password, CharSequence eMail, CharSequence name, CharSequence birthday) {
		// Level: 0 too short, 1 weak, 2 medium, 3 strong.
		int answer = 0;
		synchronized (mThreads) {
			//Check for all properties and set progress according to it
			int progress = checkStrength(password, eMail == null ? "" : eMail, name == null ? "" : name, birthday == null ? "" : birthday);
			// The length check comes first because a long password can also score 0 or less, yet
			// must then show as weak, not too short.
			if ((password != null) && (password.length() >= mMinLength)) {
				if (progress < mYellowLimit) {
					mBinding.passswordStrengthBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.password_strength_weak)));
					answer = 1;
				} else if (progress >= mGreenLimit) {
					mBinding.passswordStrengthBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.password_strength_strong)));
					answer = 3;
				} else {
					mBinding.passswordStrengthBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.password_strength_medium)));
					answer = 2;
				}
			} else {
				//password has not the minimum of characters needed
				mBinding.passswordStrengthBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.password_strength_weak)));
				answer = 0;
			}
		}
		mBinding.passwordStrengthWeak.setEnabled(answer == 1);
		mBinding.passwordStrengthMedium.setEnabled(answer == 2);
		mBinding.passwordStrengthStrong.setEnabled(answer == 3);
		// Levels 0 to 3 give progress 0, 33, 66 and 100.
		mBinding.passswordStrengthBar.setProgress((int) ((answer / 3f) * 100));
	}

	/**
	 * Checks the password against eMail, name and birthday (user property) and adds points for strength. Also checks
	 * for minimum length requirements.
	 *
	 * @return A score value. If the score is high the password was strong.
	 */
	public int checkStrength(CharSequence password, CharSequence eMail, CharSequence newName, CharSequence newBirthday) {

		// Example with min 8: "Summer2024!" has 11 chars for 3 points, mixed case 2, special 1,
		// digit 1, less the base point makes 6, medium with limits 4 and 8. Scores can go below
		// zero.
		int answer = 0;
		final int minLength;
		synchronized (mThreads) {
			minLength = mMinLength;
		}

		//Return 0 for less than minimum characters to make the progressbar weak and indicate redwarning
		if ((password == null) || (password.length() < minLength)) {
			return 0;
		}

		//Add a point for every character above mMinLength
		answer += password.length() - minLength;

		final String passwordString = password.toString();

		//Remember the username isn't the whole eMail
		final String userName = eMail.toString().contains("@") ? eMail.toString().substring(0, eMail.toString().indexOf('@')) : eMail.toString();
		if ((userName.length() > 0) && (passwordString.contains(userName))) {
			answer--;
			answer--;
		}
		if ((newName.length() > 0) && (passwordString.contains(newName))) {
			answer--;
			answer--;
		}
		if ((newBirthday.length() > 0) && (passwordString.contains(newBirthday))) {
			answer--;
			answer--;
		}

		//Letters of one case add 1 point, upper and lower case letters together add 2 points
		if (mPatternLetters.matcher(passwordString).find()) {
			if (mPatternUpperLowerCase.matcher(passwordString).find()) {
				answer++;
				answer++;
			} else {
				answer++;
			}
		}
		//Minimum one special char add a point
		if (mPatternSpecial.matcher(passwordString).find()) {
			answer++;
		}
		//Minimum one digit add a point
		if (mPatternNumbers.matcher(passwordString).find()) {
			answer++;
		}
		//Remove one base point
		answer--;
		return answer;
	}
}
