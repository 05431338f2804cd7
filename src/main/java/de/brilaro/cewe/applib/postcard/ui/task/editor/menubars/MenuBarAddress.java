/*
 * Provides the menu bar for a postcard address area. Its edit button and edit() open a fullscreen
 * dialog holding an address form, which is prefilled from the selected area unless that area holds
 * a placeholder. "Use address" validates the form. If the online check is disabled, it passes the
 * address on as Trusted. Otherwise it runs an asynchronous address check, and the result either
 * closes the dialog with a status or marks the faulty fields, offering a retry that reruns the
 * same handler. mDlgAddress and mContent are set only while a dialog is open, and the dismiss
 * listener clears both.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.menubars;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.GlobalConfig;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.AbsMenuBar;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.postcard.R;
import de.brilaro.cewe.postcard.UtilPostcard;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.model.AddressCheckResponse;
import de.brilaro.cewe.xtci.model.AddressCheckResponseContent;
import de.brilaro.cewe.xtci.model.AddressError;
import de.brilaro.cewe.xtci.model.Addresses;
import de.brilaro.cewe.xtci.model.ErrorCode;
import de.brilaro.cewe.xtci.model.Head;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Locale;

class MenuBarAddress extends AbsMenuBar<AreaHtmlWithAddress>
{
	/**
	 * The form inside the open dialog, or null when no dialog is shown.
	 */
	private ViewAddressPostcard mContent;
	private Dialog              mDlgAddress;

	public MenuBarAddress(UIS_Editor uiEditor, CWProject<? extends ProjectDocument> project)
	{
		super(uiEditor, project);
		setId(ViewGroup.generateViewId());

		addButton(R.drawable.icon_content_edit, R.string.dlg_edit_address).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openAddressDialog();
			}
		});
	}

	public boolean isAddressDialogOpen()
	{
		return mDlgAddress != null;
	}

	/**
	 * With no open dialog, the bundle is returned as given.
	 */
	protected Parcelable saveState(Bundle bundle)
	{
		if (mContent != null)
		{
			return mContent.saveState(bundle);
		}
		return bundle;
	}

	/**
	 * State arriving while no dialog is open is dropped.
	 */
	protected void restoreState(Parcelable state)
	{
		if (mContent != null)
		{
			mContent.restoreState(state);
		}
	}

	@Override
	protected void edit()
	{
		openAddressDialog();
	}

	private void openAddressDialog()
	{
		// A second click while the dialog is open does nothing, so only one dialog exists at a
		// time.
		if (mDlgAddress != null)
		{
			return;
		}

		final int padding = UIProperties.GetPadding();
		LinearLayout rootLayout = new LinearLayout(getContext());
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setPadding(padding, padding, padding, padding);

		final ViewAddressPostcard viewAddress = new ViewAddressPostcard(getContext());
		viewAddress.setId(ViewGroup.generateViewId());
		// Set before the dialog is shown, so saveState/restoreState reach this form.
		mContent = viewAddress;
		rootLayout.addView(viewAddress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button btnUseAddress = (Button) LayoutInflater.from(getContext()).inflate(de.brilaro.cewe.applib.core.R.layout.raised_button, rootLayout, false);

		btnUseAddress.setText(de.brilaro.cewe.applib.core.R.string.libcewe1_formtrustme_use_address);
		btnUseAddress.setPadding(0, UIProperties.GetMargin(), 0, UIProperties.GetMargin());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, UIProperties.dipToPix(10), 0, 0);
		rootLayout.addView(btnUseAddress, params);

		Address address = mSelectedArea.getAddress();
		// A placeholder address leaves the form empty instead of copying placeholder values into
		// it.
		if (!mSelectedArea.isPlaceholderAddress())
		{
			viewAddress.setForm(address);
		}


		btnUseAddress.setOnClickListener(view -> onClickOkButton(viewAddress));
		String title = getResources().getString(R.string.adr_postcard_enter_address);
		final FullscreenDialogBuilder builder = UtilDialog.createFullscreenWrapped(mController.getContext(), rootLayout, title, 0.8f);

		builder.setCustomActionBarOkButton(viewAddress.createActionBarOpenAddressBookButton());
		// The dialog's next button opens the form's address book.
		builder.setNextButtonListener(dialog -> viewAddress.openAddressbook());
		builder.setBackButtonListener(dialog ->
				{
					// Guards against a back press arriving after the dialog has already been
					// dismissed.
					if (mDlgAddress != null)
					{
						mDlgAddress.dismiss_2();
					}
				}
		);

		builder.setOnDismissListener((dialog, canceled) ->
		{
			// Clearing these makes isAddressDialogOpen return false and causes late check answers
			// to be ignored.
			mDlgAddress = null;
			mContent = null;
		});
		mDlgAddress = builder.create().show_2();
	}

	private void printAddressPostcard(Address address)
	{
		// Writes every address field to the debug log.
		Log.d(getClass(), "### Address on postcard >>>   street:" + address.getStreet() + ", citypart:" + address.getCityPart() +
				", city:" + address.getCity() + ", zipcode:" + address.getZip() +
				", country:" + address.getCountry() + ", iso:" + address.getIsoCountry() + ", province:" + address.getStateProvince() + ", layout:" + address.getLayout());
	}

	private void onClickOkButton(final ViewAddressPostcard viewAddress)
	{
		// An invalid form stops here, with no dialog change and no listener call.
		if (!viewAddress.formValidates())
		{
			return;
		}

		final Address adrPPM = new Address();
		viewAddress.getForm(adrPPM);
		printAddressPostcard(adrPPM);
		// Read before the asynchronous check, so the status reflects the form as it was at click
		// time.
		final boolean addressInKeyaccountCountries = viewAddress.isAddressInKeyaccountCountries();
		if (GlobalConfig.DISABLE_POSTCARD_ONLINE_ADDRESS_CHECK)
		{
			// The dialog is dismissed before the listener is notified.
			mDlgAddress.dismiss_2();
			if (mListenerPostcardAddress != null)
			{
				mListenerPostcardAddress.onAddAddress(adrPPM, viewAddress.getCurrentLocale(), AddressEnums.Status.Trusted);
			}

		}
		else
		{
			de.brilaro.cewe.xtci.model.Address xtciAddress = UtilPostcard.convertAddresses(adrPPM);
			// Null fields become empty strings before the address is sent to the check.
			xtciAddress.fillNullWithEmptyStrings();

			FutureManager mgr = DefaultFutureManager.getInstance(getContext());
			mgr.prepare(mController.getCEWE().getModule(CWMXTCIService.class).getXTCI().checkAddressAsync(xtciAddress)).setThrowableInterceptor(new FutureManager.FailedFutureInterceptor()
			{
				@Override
				public boolean intercept(ListenableFuture<?> future, Throwable error)
				{
					// A thrown XTCIException counts as handled only if the form can mark it.
					// Otherwise the error's cause is tried next.
					if (error instanceof XTCIException)
					{
						if (viewAddress.markOnException((XTCIException) error, new Runnable()
						{
							@Override
							public void run()
							{
								onClickOkButton(viewAddress);
							}
						}))
						{
							return true;
						}
					}
					if (error.getCause() instanceof XTCIException)
					{
						// Returning false leaves the error unhandled by this interceptor.
						return viewAddress.markOnException((XTCIException) error.getCause(), new Runnable()
						{
							@Override
							public void run()
							{
								onClickOkButton(viewAddress);
							}
						});
					}
					return false;
				}
			}).attach().addCallback(new PostFutureCallback<AddressError>()
			{
				@Override
				protected void onCompleted(AddressError address)
				{
					// A form closed (or replaced) while its check ran takes no answer.
					if (viewAddress != mContent)
					{
						return;
					}
					// Code 0 means the check accepted the address.
					if (address.getCode() == 0)
					{

						// Only addresses in key-account countries become Verified; all others are
						// Trusted.
						AddressEnums.Status status = (addressInKeyaccountCountries) ? AddressEnums.Status.Verified: AddressEnums.Status.Trusted;
						mDlgAddress.dismiss_2();
						if (mListenerPostcardAddress != null)
						{
							mListenerPostcardAddress.onAddAddress(adrPPM, viewAddress.getCurrentLocale(), status);
						}
					}
					else
					{
						// A rejected address is still accepted as Trusted when the form reports
						// isTrusted.
						if (viewAddress.isTrusted())
						{
							AddressEnums.Status status = AddressEnums.Status.Trusted;
							mDlgAddress.dismiss_2();
							if (mListenerPostcardAddress != null)
							{
								mListenerPostcardAddress.onAddAddress(adrPPM, viewAddress.getCurrentLocale(), status);
							}
						}
						else
						{
							// wrap the check result into an exception so the form can mark the faulty fields
							AddressCheckResponse checkResponse = new AddressCheckResponse();

							// Builds a response holding one address whose error is the check
							// result, with its streets, cities and zips, so the result has the
							// same shape as an error thrown by the service.
							checkResponse.setContent(new AddressCheckResponseContent());
							Addresses addresses = new Addresses();
							checkResponse.getContent().setAddresses(addresses);
							addresses.setAddresses(new ArrayList<de.brilaro.cewe.xtci.model.Address>());
							addresses.getAddresses().add(new de.brilaro.cewe.xtci.model.Address());
							addresses.getAddresses().get(0).setError(address);
							addresses.getAddresses().get(0).getError().setStreets(address.getStreets());
							addresses.getAddresses().get(0).getError().setCities(address.getCities());
							addresses.getAddresses().get(0).getError().setZips(address.getZips());

							checkResponse.setHead(new Head());
							// Copies the check's error code into the response head and uses an
							// empty error text.
							checkResponse.getHead().setErrorcode(new ErrorCode(address.getCode()));
							checkResponse.getHead().setErrortext(new InnerElementString(""));

							XTCIException xtciEx = new XTCIException(checkResponse, null);

							// The retry runnable reruns the OK handler, which reads the form
							// again.
							viewAddress.markOnException(xtciEx, new Runnable()
							{
								@Override
								public void run()
								{
									onClickOkButton(viewAddress);
								}
							});
						}
					}
				}
			});
		}

	}

	/**
	 * May be null; every notification checks it first.
	 */
	private MenuBarAddressListener mListenerPostcardAddress;

	public void setListenerPostcardAddress(MenuBarAddressListener mListenerPostcardAddress)
	{
		this.mListenerPostcardAddress = mListenerPostcardAddress;
	}

	public interface MenuBarAddressListener
	{
		void onAddAddress(Address addressPPM, Locale locale, AddressEnums.Status status);
	}

}
