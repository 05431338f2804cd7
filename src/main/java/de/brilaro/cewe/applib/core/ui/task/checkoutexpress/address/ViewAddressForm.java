/*
 * Edits one address in a FormAddress and saves it through the XTCI service. getFormAddress must
 * run first: it sets up old and new copies, picks adding versus updating, and signals a condition
 * once the form is filled, which isFullyLoaded waits on. onSaveAlterations then reports the
 * unchanged id, adds the address, or updates it, optionally after a confirmation dialog. Every
 * path ends with the IViewAddress listener receiving an id or null, so setListener must be called
 * before saving.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.FormAddress;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SimpleCondition;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ViewAddressForm extends LinearLayout
{

	protected FormAddress mForm;
	private UIController mController;
	private Context mContext;
	private IViewAddress mListener;
	private Address mAddressOld;
	private Address mAddressNew;
	private boolean mAddAddress;
	/**
	 * Signalled once the form holds the server address, or immediately when the form starts empty.
	 */
	private SimpleCondition mIsFullyLoaded;

	public ViewAddressForm(Context context)
	{
		super(context);
		mIsFullyLoaded = new SimpleCondition();
		this.mController = UIController.getInstance(context);
		this.mContext = context;
		int p = UIProperties.GetPadding();
		setPadding(p, p, p, p);



	}

	/**
	 * @param adressFromServer
	 *            null for an empty form
	 */
	public LinearLayout getFormAddress(Address adressFromServer,
									   AddressType forAddressType)
	{
		if(adressFromServer != null)
		{
			mAddressOld = adressFromServer;
			// This mutates the caller's object. mAddressOld is that same instance and mAddressNew
			// is cloned after the change, so both carry number 0.
			adressFromServer.setNo(0);
			mAddressNew = adressFromServer.clone();
			mAddAddress = false;
		}
		else
		{
			mAddressNew = new Address();
			// For an empty form the old copy is a blank clone, and mAddAddress routes saving to
			// addNewAddress.
			mAddressOld = mAddressNew.clone();
			mAddAddress = true;
		}

		LayoutParams lPar2 = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);

		mForm = new FormAddress(getContext(), forAddressType);
		ll.addView(mForm, lPar2);

		if (adressFromServer!=null)
		{

			// Waits in the background for the form to load, then fills it and signals on the main
			// thread.
			Task.create(
					Exec.inBackground(),
					()->{
						mForm.isLoaded();
						return Result.none();
					})
					.whenDone(Exec.inMain(),
							r->{
								mForm.setForm(adressFromServer);
								mIsFullyLoaded.signal();
								return Result.none();
							});
		}
		else
		{
			mIsFullyLoaded.signal();
		}

		return ll;
	}

	/**
	 * Blocks until the signal. It must not be called on the main thread while the fill is pending,
	 * because the signal is posted there.
	 */
	public void isFullyLoaded()
	{
		mIsFullyLoaded.awaitUninterruptibly();
	}


	public String getFlatAddress()
	{
		return mForm.getFlatAddress();
	}

	/**
	 * call this to retrieve the updated address and save the changes on the server,
	 * or to report the id of the unchanged address to the listener
	 */
	public void onSaveAlterations(final AddressEnums.Type typeAddress)
	{

		mForm.getForm(mAddressNew);

		if (mAddAddress)
		{
			if (mForm.formValidates())
			{
				addNewAddress(typeAddress);
			}
			else
			{
				mListener.onChangeAddress(null);
			}

		}
		else
		{
			// A non-empty address equal to the original is reported by its existing id without any
			// server call.
			if( !mAddressNew.isEmpty() && mAddressNew.equals(mAddressOld)
				)
			{
				// no change in address
				mListener.onChangeAddress(mAddressOld.getId());
				return;
			}

			if(mForm.formValidates())
			{
				if(mForm.needsConfirmationDialog())
				{
					Runnable positiveRunnable = () -> {
						changeAddressUser();
					};
					Runnable negativeRunnable = () -> {
						mListener.onChangeAddress(null);
					};

					// Posted to run later on the main thread. Confirming runs changeAddressUser,
					// and dismissing reports null.
					main.runLater(() -> DialogAddress.showEFTACrossCountryRegistrationDialog(getContext(), positiveRunnable, negativeRunnable) );
				}
				else
				{
					changeAddressUser();
				}


			}
			else
			{
				mListener.onChangeAddress(null);
			}


		}
	}

	private void addNewAddress(AddressEnums.Type typeAddress)
	{
		// The form is read again because a retry runs after a suggestion of the address check was taken.
		mForm.getForm(mAddressNew);

		// The form's isTrusted decides the status sent to the server: Trusted, or Verified
		// otherwise.
		final AddressEnums.Status state = mForm.isTrusted() ?
				AddressEnums.Status.Trusted : AddressEnums.Status.Verified;

		DefaultFutureManager.getInstance(mContext).prepare(mController.getCEWE().getModule(CWMXTCIService.class).getXTCI().addAddressAsync(mAddressNew,
				typeAddress, state))
						.setThrowableInterceptor(new FutureManager.FailedFutureInterceptor(){

							@Override
							public boolean intercept(ListenableFuture<?> task, Throwable exception){
								// The listener first gets null, so the dialog stays open.
								// markOnException receives a retry that calls addNewAddress again,
								// and its answer becomes the interceptor's return value.
								mListener.onChangeAddress(null);
								if(mForm.markOnException(exception, ()->{
											addNewAddress( typeAddress);
										}
								)){
									return true;
								}
								return false;
							}
						})
										.attach()
									.addCallback(
						new PostFutureCallback<Address>()
						{
							@Override
							protected void onCompleted(Address result)
							{
								// On success the id of the address created by the server is
								// reported.
								mListener.onChangeAddress(result
										.getId());
							}

						});

	}

	/**
	 * sends the edited address to the server as an update of the original address
	 */
	private void changeAddressUser()
	{
		// Re-reads the form for the same retry reason as addNewAddress, then sends it as an update
		// keyed by the original address's id.
		mForm.getForm(mAddressNew);

		final AddressEnums.Status state = mForm.isTrusted() ?
				AddressEnums.Status.Trusted : AddressEnums.Status.Verified;

		DefaultFutureManager.getInstance(mContext).prepare(mController.getCEWE().getModule(CWMXTCIService.class)
				.getXTCI()
				.updateAddressAsync(mAddressOld.getId(), mAddressNew, state))
				.setThrowableInterceptor((ListenableFuture<?> task, Throwable exception)->{
						mListener.onChangeAddress(null);
						if(mForm.markOnException(exception, ()->{
									this.changeAddressUser();
								}
						)){
							return true;
						}
						return false;
					})
				.attach()
				.addCallback(
				new PostFutureCallback<Void>()
				{
					@Override
					protected void onCompleted(Void result)
					{
						// Reports the id held by mAddressNew, which was cloned from the original
						// address.
						mListener.onChangeAddress(mAddressNew.getId());
					}

				});
	}

	public void setListener(IViewAddress listener)
	{
		this.mListener = listener;
	}

	public interface IViewAddress
	{
		void onChangeAddress(Long newAddressID);
	}

}
