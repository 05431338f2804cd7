/*
 * Shows one event's title, element count and cover images inside a loading frame and, when an
 * event has two or more cover candidates, cross-fades between two image views in turn. The layout
 * is inflated off the main thread in init, and mLoaded holds back every later UI step until that
 * layout is applied on the main thread. setEvent bumps a sequence counter, gathers the name and
 * cover ids on a worker thread and posts the result back; each posted step compares its captured
 * sequence with the current one, so a superseded bind changes nothing. Cycling is handed to a
 * process-wide Conductor whose single worker waits the switch delay, picks the next registered
 * Player by screen position and runs it on the main thread, and is held while lifecycle callbacks
 * report no resumed activity.
 */
package de.brilaro.cewe.applib.core.maic.views;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.obberix.calvin.data.Coordinate;
import de.obberix.calvin.data.EventKt;
import de.obberix.calvin.naming.EventNamingResult;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.maic.service.MaicService;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;
import de.brilaro.cewe.applib.core.utils.SimpleEvent;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.log.Log;
import de.brilaro.uni_image.BaseUniImage;
import de.brilaro.uni_image.UniImage;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import std.Collections;
import std.concurrent.Exec;
import std.datasource.abstractions.dao.Id;

/**
 * A means to display a single MAIC event: a title, the number of elements and its cover images.
 * <pre>
 * &lt;de.brilaro.cewe.applib.core.maic.views.ViewMaicEvent
 *         android:id="@+id/maic_event_image"
 *         android:layout_width="match_parent"
 *         android:layout_height="wrap_content"
 *         android:gravity="center"
 *         android:minHeight="120dp"
 *         /&gt;
 * </pre>
 * <p>
 * When more than one preview image is available, the view cycles through them one after another.
 * The switching is driven by a shared {@link Conductor}, which pauses while no activity is resumed.
 */
public class ViewMaicEvent extends LoadingFrame
{
	/**
	 * Receives content alpha changes; it is registered with the frame's onContentAlphaChanged in
	 * the constructor, and it is called with 0 when the layout is applied and on detach.
	 */
	public LoadingFrame.OnContentAlphaChanged onEventAlphaChanged = SimpleEvent.create(LoadingFrame.OnContentAlphaChanged.class);
	/**
	 * Thread group for the async inflation and the setEvent worker threads.
	 */
	protected final ThreadGroup mThreads = new ThreadGroup(ViewMaicEvent.class.getName());
	private         MaskedFrameLayout mMainLayout;
	protected       ViewFixedAspectRatio mAspectFrame;
	protected       TextView mTitle;
	protected       TextView mNumMedia;
	protected       UniImage mImage;
	protected       UniImage mImage2;
	protected       ImageView mDebugInfoButton;
	protected       View mInfoFrame;
	/**
	 * Last event passed to setEvent; it is rebound on attach and after a temporary detach, and
	 * setDummyState clears it.
	 */
	private         MaicEvent mLastEvent;
	/**
	 * Shared Conductor from getConductor, so every instance uses the same worker while that
	 * Conductor stays reachable.
	 */
	private         Conductor mConductor;
	protected       boolean mShowNumElements;
	protected       boolean mInfoBarVisible;
	protected       boolean mOverlapImage;
	protected       int mTitleTextSize;
	protected       int mNumElementsTextSize;
	protected       long mAnimationDuration;
	protected       int mNumPreviewImages;
	protected       boolean mRoundedCorners;
	/**
	 * Signaled on the main thread once the inflated layout is wired up; work queued with then()
	 * before that runs afterwards, so the setters called from the constructor still reach
	 * mAspectFrame.
	 */
	protected       TriggerCondition mLoaded        = new TriggerCondition(main::runNow);
	/**
	 * Triggers when the size of the view is known (by the main layout)
	 */
	protected       TriggerCondition mSizeKnown     = new TriggerCondition(main::runNow);
	/**
	 * Current setEvent worker, handed to ThreadUtils.switchThreadIgnoreInterrupt so that a new
	 * bind replaces the previous one.
	 */
	private         Thread mSetEvent;
	/**
	 * Incremented by every setEvent and setDummyState; callbacks capture the value and act only
	 * while it is still current.
	 */
	private       AtomicInteger mEventSeq = new AtomicInteger();
	private       boolean mDebugEnabled;
	/**
	 * The active cycling Player; a Player that no longer matches this field stops, so setting it
	 * to null ends cycling.
	 */
	private       Conductor.Player mSwitchRunnable;
	/**
	 * Running fade animators, cancelled at the start of each switchToImage.
	 */
	ObjectAnimator mAnimation1;
	ObjectAnimator mAnimation2;
	/**
	 * The UniImage currently shown; getNextImageView returns the other of the two.
	 */
	private UniImage mCurrentImage;

	public ViewMaicEvent(Context context)
	{
		this(context, null);
	}

	public ViewMaicEvent(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ViewMaicEvent(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mConductor = getConductor(context);
		// ViewMaicEventDefaultStyle supplies every value that neither the XML nor defStyle sets;
		// the literal defaults below apply only when the style also lacks the attribute.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ViewMaicEvent, defStyle, R.style.ViewMaicEventDefaultStyle);
		try
		{
			mShowNumElements = ta.getBoolean(R.styleable.ViewMaicEvent_showNumElements, true);
			mInfoBarVisible = ta.getBoolean(R.styleable.ViewMaicEvent_infoBarVisible, true);
			mOverlapImage = ta.getBoolean(R.styleable.ViewMaicEvent_overlapImage, true);
			mTitleTextSize = ta.getDimensionPixelSize(R.styleable.ViewMaicEvent_titleTextSize, 20);
			mNumElementsTextSize = ta.getDimensionPixelSize(R.styleable.ViewMaicEvent_numElementsTextSize, 14);
			// Used by animateDisappearance as the fade duration in milliseconds.
			mAnimationDuration = ta.getInteger(R.styleable.ViewMaicEvent_animationDuration, 1500);
			// Upper bound for the cover photos requested per event; only values above 1 lead to
			// cycling.
			mNumPreviewImages = ta.getInteger(R.styleable.ViewMaicEvent_numPreviewImages, 1);
			mRoundedCorners = ta.getBoolean(R.styleable.ViewMaicEvent_roundedCorners, true);
			int axis = ta.getInteger(R.styleable.ViewMaicEvent_imageFixedAxis, 0);
			// Axis and aspect ratio are queued on mLoaded because mAspectFrame exists only after
			// the async inflation.
			setImageFixedAxis(axis);
			float aspectRatio = ta.getFloat(R.styleable.ViewMaicEvent_imageAspectRatio, 0);
			setImageAspectRatio(aspectRatio);
			SimpleEvent.register(onContentAlphaChanged, new WeakReference<>(onEventAlphaChanged));
		} finally
		{
			// Recycled in finally so the TypedArray is released even if reading an attribute
			// throws.
			ta.recycle();
		}
		init();
	}

	public int getNumPreviewImages()
	{
		return mNumPreviewImages;
	}

	public void setNumPreviewImages(int numPreviewImages)
	{
		// Read only by the next setEvent; an event that is already shown keeps its image count.
		mNumPreviewImages = numPreviewImages;
	}

	private void init()
	{
		// Finds the child views on a background thread from mThreads, then applies sizes,
		// visibility and layout rules on the main thread and signals mLoaded last, so that queued
		// work sees a complete layout.
		UIController.asyncViewInit(mThreads, () -> {
			// Not attached here; switchToViewDeferred adds the layout to the frame later on the
			// main thread.
			mMainLayout = (MaskedFrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_maic_event, ViewMaicEvent.this, false);
			if (!mRoundedCorners)
			{
				mMainLayout.setMask(null);
			}
			mMainLayout.setUpdateVisibility(false);
			mMainLayout.setAlpha(1f);
			mTitle = (TextView) mMainLayout.findViewById(R.id.title);
			mNumMedia = (TextView) mMainLayout.findViewById(R.id.num_media_line);
			mImage = (UniImage) mMainLayout.findViewById(R.id.image);
			mImage2 = (UniImage) mMainLayout.findViewById(R.id.image2);
			mDebugInfoButton = (ImageView) mMainLayout.findViewById(R.id.debugInfoButton);
			mAspectFrame = (ViewFixedAspectRatio) mMainLayout.findViewById(R.id.aspect_frame);
			mInfoFrame = mMainLayout.findViewById(R.id.info_frame);
			main.runLater(() -> {
				onEventAlphaChanged.onContentAlphaChanged(0f);
				mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
				mNumMedia.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNumElementsTextSize);
				if (!mShowNumElements)
				{
					mNumMedia.setVisibility(View.GONE);
				}
				// When the info bar overlaps the image or is hidden, it is pinned to the parent's
				// bottom instead of sitting below the image.
				if (mOverlapImage || !mInfoBarVisible)
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mInfoFrame.getLayoutParams();
					params.removeRule(RelativeLayout.BELOW);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				if (!mInfoBarVisible)
				{
					mInfoFrame.setVisibility(View.GONE);
				}
				ViewMaicEvent.this.switchToViewDeferred(mMainLayout, null);
				mLoaded.signal();
			});
		});
	}

	public void setImageAspectRatio(final float aspectRatio)
	{
		mLoaded.then(() -> mAspectFrame.setAspectRatio(aspectRatio));
	}

	public void setImageFixedAxis(final int axis)
	{
		mLoaded.then(() -> {
			ViewGroup.LayoutParams lps = mAspectFrame.getLayoutParams();
			// Axis 0 lets both dimensions match the parent, 1 lets the height wrap and 2 lets the
			// width wrap; other values leave the params unchanged but are still passed to
			// setFixedAxis.
			switch (axis)
			{
				case 0:
					// both
					lps.height = lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
					break;
				case 1:
					// only height
					lps.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
					break;
				case 2:
					// only width
					lps.height = ViewGroup.LayoutParams.MATCH_PARENT;
					lps.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					break;
				default:
					break;
			}
			mAspectFrame.setFixedAxis(axis);
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Returns the distance from Location.distanceTo in kilometres, rounded half-up to two
	 * decimals, or -1 when either coordinate is null; for example 12345.6 m gives 12.3456, which
	 * rounds to 12.35. configureDebug prints N/A for -1.
	 */
	private float distance(Coordinate src, Coordinate dest)
	{
		float result = -1f;
		if (src != null && dest != null)
		{
			Location loc1 = new Location("");
			loc1.setLatitude(src.getLat());
			loc1.setLongitude(src.getLon());
			Location loc2 = new Location("");
			loc2.setLatitude(dest.getLat());
			loc2.setLongitude(dest.getLon());
			float distanceInMeters = loc1.distanceTo(loc2);
			BigDecimal bd = new BigDecimal(distanceInMeters / 1000.f);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			result = bd.floatValue();
		}
		return result;
	}

	private void cancelAnimations()
	{
		// Runs on the main thread, where the Player reads the field; with the field null the
		// active Player returns false on its next run and is not re-registered.
		main.runNow(() -> mSwitchRunnable = null);
	}

	/**
	 * Binds an event in three stages. On the main thread, after mLoaded, it shows the loading view
	 * and switches in the main layout so that its size becomes known. On a worker thread it
	 * computes the media ids, the label, the cover ids and the name. Back on the main thread it
	 * shows the first cover and registers a Player when there are at least two covers. Each stage
	 * checks eventSeq, so only the newest call reaches the views.
	 */
	public synchronized void setEvent(final MaicEvent event)
	{
		final int eventSeq = mEventSeq.incrementAndGet();
		// A single-element array lets the first main-thread step pass the condition returned by
		// switchToViewDeferred to the result step below, which reads it as tri.
		final TriggerCondition[] condition = new TriggerCondition[1];
		mLoaded.then(() -> {
			switchToLoadingView();
			cancelAnimations();
			// switch to our view immediately, such that the size is known
			condition[0] = switchToViewDeferred(mMainLayout, null);
			condition[0].then(() -> mSizeKnown.signal());
		});
		mLastEvent = event;
		mSetEvent = ThreadUtils.switchThreadIgnoreInterrupt(mThreads, mSetEvent, () -> {
			// Read on every bind, so a change to the debug setting shows up on the next setEvent.
			mDebugEnabled = MaicService.isMaicDebugEnabled(getContext());
			try
			{
				if (eventSeq == mEventSeq.get())
				{
					final List<Id> ids = Collections.map(event.getMedia(), media -> media.getId());
					// Checked again after mapping the media, so a newer call makes the older
					// worker stop before the more costly naming work.
					if (eventSeq == mEventSeq.get())
					{
						final String numElementsText = getContext().getResources().getString(R.string.maic_event_x_elements, ids.size());
						// With mNumPreviewImages = 3 and 10 media this asks for 3 photos, with 1
						// media for 1, and with no media for none.
						final List<Id> potentialPhotos = event.getPotentialCoverPhotos(Math.min(mNumPreviewImages, event.getMedia().size()));
						String name = MaicService.getInstance(getContext()).name(event);

						EventNamingResult namingResult = null;
						Coordinate guessedHomeCoordinates = null;
						Coordinate homeLocation = null;
						// Naming details and home coordinates are fetched only for the debug
						// dialog.
						if (mDebugEnabled)
						{
							namingResult = MaicService.getInstance(getContext()).eventNaming(event);
							guessedHomeCoordinates = MaicService.getInstance(getContext()).getGuessHomeLatLng();
							homeLocation = MaicService.getInstance(getContext()).getHomeLocation();
						}

						final EventNamingResult fNamingResult = namingResult;
						final Coordinate fGuessedHomeCoordinates = guessedHomeCoordinates;
						final Coordinate fHomeLocation = homeLocation;
						mLoaded.then(() -> {
							if (eventSeq == mEventSeq.get())
							{
								mTitle.setText(name);
								cancelAnimations();
								// Loads into the hidden view, so the view currently shown stays
								// until switchToImage swaps them.
								UniImage image = getNextImageView();
								image.setPreviewScale(1f / 4f);
								// The first image uses the loading state with a quarter-scale
								// preview; cycled images below turn both off.
								image.setUseLoadingState(true);
								// tri is the condition from switchToViewDeferred. It is signaled
								// on the first bitmap of the current event, or right away when
								// setImageURI returns false, so it is not left waiting on an image
								// that will not come. With no potential cover photos it is signaled
								// right away.
								final TriggerCondition tri = condition[0];
								image.setOnBitmapListener(new BaseUniImage.OnBitmapListener()
								{
									@Override
									public void onBitmap(Bitmap bitmap)
									{
										if (eventSeq != mEventSeq.get())
										{
											return;
										}
										tri.signal();
									}
								});
								// Switched without a fade, because this is the first image for the
								// event.
								switchToImage(image, false);
								mNumMedia.setText(numElementsText + "");
								configureDebug(event, name, fNamingResult, fGuessedHomeCoordinates, fHomeLocation);
								if (!potentialPhotos.isEmpty())
								{
									if (!image.setImageURI(potentialPhotos.get(0).toString()))
									{
										tri.signal();
									}
								} else
								{
									tri.signal();
								}
								// Cycling needs two or more covers; with three, each run of the
								// Player shows index 1, then 2, then 0, then 1 again, and so on.
								if (potentialPhotos.size() > 1)
								{
									mSwitchRunnable = new Conductor.Player()
									{
										// Index of the cover on screen; it starts at 0 because the
										// first cover was loaded above.
										int currentIndex = 0;
										Rect glob = new Rect();

										@Override
										public Rect getVisibleRect()
										{
											// Position on screen, which the Conductor uses to
											// order the players top to bottom and then left to
											// right.
											getGlobalVisibleRect(glob);
											return glob;
										}

										@Override
										public boolean run()
										{
											if (eventSeq != mEventSeq.get())
											{
												// a rebind happened in the meantime - stop cycling
												return false;
											}
											int nextImageIndex = currentIndex;
											if (mSwitchRunnable != this)
											{
												return false;
											}
											// The modulo wraps the index around; because the size
											// is at least 2, the next index always differs from
											// the current one.
											nextImageIndex = (nextImageIndex + 1) % potentialPhotos.size();
											if (nextImageIndex != currentIndex)
											{
												currentIndex = nextImageIndex;
												final UniImage image = getNextImageView();
												image.setUseLoadingState(false);
												final Conductor.Player fThis = this;
												// Fades only on the first bitmap delivered and only
												// while this Player is still active; later bitmaps
												// for the same load are ignored.
												image.setOnBitmapListener(new BaseUniImage.OnBitmapListener()
												{
													boolean ran = false;

													@Override
													public void onBitmap(Bitmap bitmap)
													{
														if (eventSeq != mEventSeq.get())
														{
															return;
														}
														if (!ran)
														{
															if (mSwitchRunnable != fThis)
															{
																return;
															}
															ran = true;
															switchToImage(image, true);
														}
													}
												});
												image.setPreviewScale(0);
												image.setImageURI(potentialPhotos.get(nextImageIndex).toString());
											}
											// Re-registers itself so that the Conductor runs it
											// again after the next delay; returning true keeps
											// that delay.
											mConductor.addRunnable(new WeakReference<>(this));
											return true;
										}
									};
									// The Conductor keeps only weak references; mSwitchRunnable
									// holds the Player strongly while it cycles.
									mConductor.addRunnable(new WeakReference<Conductor.Player>(mSwitchRunnable));
								}
							}
						});
					}
				}
			}
			catch (Throwable t)
			{
				Interrupt.rethrow(t);
				Log.e(ViewMaicEvent.class, t);
			}
		});
	}

	private void configureDebug(MaicEvent event, String name, EventNamingResult namingResult, Coordinate guessedHomeCoordinates, Coordinate homeLocation)
	{
		// Hides the debug button when debug is off. Otherwise the button opens a dialog with the
		// name, the naming source and fallback, the distances to the home and the guessed home
		// location, and the near and at-home flags, all from values computed on the worker thread.
		if (!mDebugEnabled)
		{
			mDebugInfoButton.setVisibility(GONE);
			mDebugInfoButton.setOnClickListener(null);
		} else
		{
			mDebugInfoButton.setVisibility(VISIBLE);
			mDebugInfoButton.setOnClickListener(v -> {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
				alertDialogBuilder.setTitle("MAIC Debug Info");
				if (namingResult != null)
				{
					float distGuessed = distance(event.getEvent().getCentroid(), guessedHomeCoordinates);
					float distHome = distance(event.getEvent().getCentroid(), homeLocation);
					// Both flags stay false when no home location is known.
					boolean nearHome = homeLocation != null && EventKt.isNearHome(event.getEvent(), homeLocation);
					boolean atHome = homeLocation != null && EventKt.isAtHome(event.getEvent(), homeLocation);
					alertDialogBuilder.setMessage("Name: " + name + "\nSource: " + namingResult.getSource().name() + "\nFallback: " + namingResult.getFallback() + "\nDistance to home location: " + (distHome == -1.f ? "N/A" : distHome + "km") + "\nDistance to guessed home: " + (distGuessed == -1.f ? "N/A" : distGuessed + "km") + "\nNear home: " + nearHome + "\nAt home: " + atHome);
				} else
				{
					alertDialogBuilder.setMessage("Unable to get EventNamingResult.");
				}
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setNegativeButton("Ok", null);
				alertDialogBuilder.create().show();
			});
		}
	}

	/**
	 * Returns the UniImage which is not visible
	 */
	protected UniImage getNextImageView()
	{
		// Before any switch mCurrentImage is null, so mImage is chosen first.
		if (mCurrentImage == mImage)
		{
			return mImage2;
		} else
		{
			return mImage;
		}
	}

	protected ObjectAnimator animateAppearance(View view)
	{
		// Appearance is instant: the incoming view becomes opaque while the outgoing one fades on
		// top of it. Returning null leaves switchToImage nothing to cancel for this side.
		view.setAlpha(1f);
		return null;
	}

	/**
	 * Fades the view to alpha 0 over mAnimationDuration and brings it to the front, so the opaque
	 * incoming image shows through as it fades; this must run on the main thread.
	 */
	protected ObjectAnimator animateDisappearance(View view)
	{
		Exec.assertMainThread();
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f);
		animator.setDuration(mAnimationDuration);
		animator.start();
		view.bringToFront();
		return animator;
	}

	protected void switchToImage(UniImage next, boolean animate)
	{
		// Marks next as current before anything else, so getNextImageView returns the other view
		// from here on.
		mCurrentImage = next;
		if (mAnimation1 != null)
		{
			mAnimation1.cancel();
		}
		if (mAnimation2 != null)
		{
			mAnimation2.cancel();
		}
		// Animated: both views are visible and the outgoing one fades above the incoming one. Not
		// animated: only next is visible, and the alphas are set directly.
		if (animate)
		{
			mImage.setVisibility(View.VISIBLE);
			mImage2.setVisibility(View.VISIBLE);
			if (next == mImage)
			{
				mAnimation1 = animateAppearance(next);
				mAnimation2 = animateDisappearance(mImage2);
			} else
			{
				mAnimation1 = animateDisappearance(mImage);
				mAnimation2 = animateAppearance(next);
			}
		} else
		{
			mImage.setVisibility(View.INVISIBLE);
			mImage2.setVisibility(View.INVISIBLE);
			next.setVisibility(View.VISIBLE);
			if (next == mImage)
			{
				mImage2.setAlpha(0f);
				mImage.setAlpha(1f);
			} else
			{
				mImage.setAlpha(0f);
				mImage2.setAlpha(1f);
			}
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Rebinding restarts cycling, which the detach cleared.
		if (mLastEvent != null)
		{
			setEvent(mLastEvent);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		cancelAnimations();
		// Reports zero content alpha while the view is off screen.
		onEventAlphaChanged.onContentAlphaChanged(0f);
	}

	@Override
	public void onFinishTemporaryDetach()
	{
		super.onFinishTemporaryDetach();
		if (mLastEvent != null)
		{
			setEvent(mLastEvent);
		}
	}

	@Override
	public void onStartTemporaryDetach()
	{
		super.onStartTemporaryDetach();
		cancelAnimations();
	}

	/**
	 * Clears the shown event. It bumps the sequence so that pending binds and Players stop,
	 * empties the title, shows an empty image view without a fade and signals mSizeKnown.
	 */
	public synchronized void setDummyState()
	{
		final int eventSeq = mEventSeq.incrementAndGet();
		mLastEvent = null;
		mLoaded.then(() -> {
			if (eventSeq == mEventSeq.get())
			{
				mTitle.setText("");
				cancelAnimations();
				UniImage image = getNextImageView();
				image.setPreviewScale(1f / 4f);
				image.setUseLoadingState(true);
				ViewMaicEvent.this.switchToView(mMainLayout, null);
				switchToImage(image, false);
				mSizeKnown.signal();
			}
		});
	}

	protected static synchronized Conductor getConductor(Context context)
	{
		// Created lazily and held only through a weak reference; once no view holds the Conductor
		// and it has been collected, the next call creates a new one. The method is synchronized
		// so that concurrent callers get the same instance.
		Conductor result = sGlobalConductor.get();
		if (result == null)
		{
			result = new Conductor(context);
			sGlobalConductor = new WeakReference<>(result);
		}
		return result;
	}

	private static WeakReference<Conductor> sGlobalConductor = new WeakReference<>(null);

	/**
	 * Schedules the cycling of all views: players register with addRunnable, and one worker thread
	 * runs them one at a time on the main thread, with mSwitchDelay between runs, and pauses while
	 * no activity is resumed.
	 */
	static class Conductor
	{
		static interface Player
		{
			Rect getVisibleRect();

			boolean run();
		}

		/**
		 * Signaled at creation and by onActivityResumed, reset by onActivityPaused; the worker
		 * awaits it before each pick.
		 */
		SimpleCondition                   mRunCondition;
		Thread                            mThread;
		/**
		 * Pending players, guarded by locking the list itself; the worker moves them into its own
		 * round list in batches.
		 */
		List<WeakReference<Player>>       mPlayers = new ArrayList<>();
		LifecycleCallbacks                mCallbacks;
		long                              mSwitchDelay;
		WorkerParams                      mWorkerParams;

		public Conductor(Context context)
		{
			mRunCondition = new SimpleCondition();
			mCallbacks = new LifecycleCallbacks(mRunCondition);
			AbsApplicationCewe.getInstance(context).registerActivityLifecycleCallbacks(mCallbacks);
			TypedArray ta = context.obtainStyledAttributes(null, R.styleable.ViewMaicEventConductorParams, 0, R.style.ViewMaicEventConductorDefaultStyle);
			try
			{
				mSwitchDelay = ta.getInteger(R.styleable.ViewMaicEventConductorParams_switchDelay, 2500);
			} finally
			{
				ta.recycle();
			}
			// The parameters are built before the thread starts, because the worker reads only
			// them.
			createWorkerParams();
			ensureThread();
			// Signaled at creation, so cycling can run before any resume callback arrives.
			mRunCondition.signal();
		}

		private synchronized void createWorkerParams()
		{
			WorkerParams wp = new WorkerParams();
			wp.players = mPlayers;
			wp.conductor = new WeakReference<>(this);
			wp.switchInterval = mSwitchDelay;
			wp.runCondition = mRunCondition;
			mWorkerParams = wp;
		}

		void ensureThread()
		{
			// note: more than one thread working on the same parameters is a very bad idea
			if (mThread == null || !mWorkerParams.alive.get())
			{
				mThread = Forked.fork(createWorker(mWorkerParams));
				mWorkerParams.alive.set(true);
			}
		}

		public void addRunnable(WeakReference<Conductor.Player> runnable)
		{
			// Runs ensureThread under the same lock the worker holds when it decides to exit, so a
			// player added here is either seen by the running worker or gets a new one.
			synchronized (mPlayers)
			{
				ensureThread();
				mPlayers.add(runnable);
				mPlayers.notifyAll();
			}
		}

		static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks
		{
			SimpleCondition runCondition = new SimpleCondition();

			public LifecycleCallbacks(SimpleCondition runCondition)
			{
				this.runCondition = runCondition;
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{

			}

			@Override
			public void onActivityStarted(Activity activity)
			{

			}

			@Override
			public void onActivityResumed(Activity activity)
			{
				// Any resumed activity lets the worker proceed; any pause holds it until the next
				// resume.
				runCondition.signal();
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
				runCondition.reset();
			}

			@Override
			public void onActivityStopped(Activity activity)
			{

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState)
			{

			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{

			}
		}


		/**
		 * State shared between the Conductor and its worker; the worker keeps the Conductor only
		 * weakly, so it can notice when the Conductor is gone.
		 */
		static class WorkerParams
		{
			SimpleCondition             runCondition;
			AtomicBoolean               alive = new AtomicBoolean(true);
			WeakReference<Conductor>    conductor;
			List<WeakReference<Player>> players;
			/**
			 * This default is overwritten with mSwitchDelay in createWorkerParams.
			 */
			long                        switchInterval = 2500;
		}

		/**
		 * Each workload sleeps the switch interval unless the last player stopped, waits for the
		 * run condition, takes the next player and runs it on the main thread. An
		 * InterruptedException ends the thread unless players are pending and the Conductor is
		 * still reachable.
		 */
		static Runnable createWorker(final WorkerParams wp)
		{
			return new Runnable()
			{

				// Snapshot of the players for the current round, sorted by screen position; it is
				// refilled only when empty, so players added during a round run in the next round.
				List<WeakReference<Player>> current  = new ArrayList<>();
				// Set when a player returns false, so the next pick follows without the delay.
				boolean                     skipWait = false;

				/**
				 * Checks if thread is still registered and within a valid context
				 */
				synchronized void checkBreak(WeakReference<Conductor> parent) throws InterruptedException
				{
					// Blocks while no activity is resumed.
					wp.runCondition.await();
					if (parent.get() == null)
					{
						throw new InterruptedException();    // will leave the Thread, as soon as the garbage collector kicks in
					}
				}

				/**
				 * Compares two Conductor.Players in the following order: top, left, null is always less than anything
				 */
				int compareRectsOf(WeakReference<Player> lhs, WeakReference<Player> rhs)
				{
					// Collected players sort first and are then skipped by the pick loop. For
					// example, a rect with top 40 comes before one with top 100; equal tops fall
					// back to comparing left.
					Player r1 = lhs.get();
					Player r2 = rhs.get();
					if (r1 == r2)
					{
						return 0;
					}
					if (r1 == null)
					{
						return -1;
					}
					if (r2 == null)
					{
						return 1;
					}
					Rect rect1 = r1.getVisibleRect();
					Rect rect2 = r2.getVisibleRect();
					int cmp = Integer.compare(rect1.top, rect2.top);
					if (cmp != 0)
					{
						return cmp;
					}
					cmp = Integer.compare(rect1.left, rect2.left);
					return cmp;
				}

				void workload() throws InterruptedException
				{
					// wait if wait is desired
					if (!skipWait)
					{
						long t0 = System.currentTimeMillis();
						// Loops because sleep can end early; it leaves only after more than
						// switchInterval ms have passed since t0.
						while (wp.switchInterval + t0 >= System.currentTimeMillis())
						{
							Thread.sleep(Math.max(0, (wp.switchInterval + t0) - System.currentTimeMillis()));
						}
					}
					// sort if run once and pick a player
					Player current = null;
					while (current == null)
					{
						checkBreak(wp.conductor);
						if (this.current.isEmpty())
						{
							synchronized (wp.players)
							{
								if (wp.players.isEmpty())
								{
									// With no players left this counts as an interruption, and
									// run() decides whether to exit.
									throw new InterruptedException();
								}
								this.current.addAll(wp.players);
								wp.players.clear();
							}
							java.util.Collections.sort(this.current, this::compareRectsOf);
						}
						// A collected player yields null, and the loop picks again.
						current = this.current.remove(0).get();
					}
					// execute the run
					skipWait = false;
					final Player fCurrent = current;
					// Runs the player through main.ran; a false result sets skipWait so that the
					// next pick follows without the delay.
					main.ran(() -> {
						if (!fCurrent.run())
						{
							skipWait = true;
						}
					});
				}

				@Override
				public void run()
				{
					while (true)
					{
						try
						{
							workload();
						} catch (InterruptedException e)
						{
							// check if we can continue work
							synchronized (wp.players)
							{
								// Pending players and a reachable Conductor keep the loop going;
								// otherwise alive is cleared under the players lock so that
								// addRunnable forks a new worker.
								if (wp.players.size() > 0 && wp.conductor.get() != null)
								{
									continue;    // ignore this, seems that we did what we should have done...
								}
								// still here - leave Thread
								wp.alive.set(false);
								return;
							}
						}
					}
				}
			};
		}
	}
}
