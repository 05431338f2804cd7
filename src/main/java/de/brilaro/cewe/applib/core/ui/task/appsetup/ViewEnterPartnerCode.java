/*
 * Inflates the partner code layout into itself and wires both the OK button and the keyboard's
 * done action to one submit step, which hands the field's text to the listener.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.databinding.EnterPartnerCodeBinding;

/**
 * Entry of a partner code: the field, a hint and the button that hands the code on (as does the
 * keyboard's done action).
 */
public class ViewEnterPartnerCode extends RelativeLayout {

	public interface Listener {
		void onCodeEntered(String code);
	}

	private final EnterPartnerCodeBinding mBinding;
	private Listener mListener;

	public ViewEnterPartnerCode(Context context) {
		super(context);
		mBinding = EnterPartnerCodeBinding.inflate(LayoutInflater.from(context), this, true);
		mBinding.partnerCodeMessage.setText(R.string.dialog_enter_code_hint);
		mBinding.partnerCodeOk.setText(R.string.button_okay);
		mBinding.partnerCodeInput.setSingleLine(true);
		mBinding.partnerCodeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mBinding.partnerCodeOk.setOnClickListener(v -> submit());
		// Only the done action is consumed. Other editor actions return false and keep their
		// default handling.
		mBinding.partnerCodeInput.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				submit();
				return true;
			}
			return false;
		});
	}

	/**
	 * Returns this, so the listener can be set while the view is being built.
	 */
	public ViewEnterPartnerCode setListener(Listener listener) {
		mListener = listener;
		return this;
	}

	/**
	 * Nothing happens without a listener. A null field text is passed on as the empty string.
	 */
	private void submit() {
		if (mListener != null) {
			final CharSequence text = mBinding.partnerCodeInput.getText();
			mListener.onCodeEntered(text == null ? "" : text.toString());
		}
	}
}
