package de.brilaro.uni_image.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.http_utils.Header;
import de.brilaro.uni_image.IOBinding;
import de.brilaro.uni_image.ImageLoader;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the basic image loading from and IOBinded stream.
 */
public abstract class ImageLoaderBase implements ImageLoader {
   /**
    * These pools are shared by every loader. They are held only through the weak sExecutors, so
    * they can be collected once no loader references them.
    */
   protected static class Executors {
      /**
       * 4: optimum?
       */
      ExecutorService sImageSizeExec = new ForkedExecutorService(4, null);
      /**
       * 4: optimum?
       */
      ExecutorService sImagePreviewExec = new ForkedExecutorService(4, null);
      /**
       * hint: for raw-disc-bound sources, more than two threads do not increase throughput, however presumably farther
       * from the storage medium its going to be a good idea to parallelize further.
       */
      ExecutorService sImageLoaderExec = new ForkedExecutorService(2, null);
   }

   protected Executors                          mExecutors;
   /**
    * The listener is only weakly referenced.
    */
   protected WeakReference<StateChangeListener> mStateChangeListener;
   protected IOBinding                          mIOBinding;

   protected ConditionalValue<IOBinding.UriAndHeaders> mUri;
   protected ConditionalValue<int[]>                   mImageSize;
   protected ConditionalValue<float[]>                 mSizeConstraints;
   protected float                                     mPreviewImageSizeFactor;
   protected Object                                    mInternalLock;
   protected AtomicInteger                             mLoaderSequence;
   protected State                                     mLastStateDispatched;

   protected boolean mReloadOnAttach;

   protected Future mPreviewLoader;
   protected Future mImageLoader;
   protected Future mSizeLoader;

   Handler mHandler;

   protected static WeakReference<Executors> sExecutors = new WeakReference<>(null);

   /**
    * This is locked on the class so that loaders built at the same moment get one shared Executors
    * instead of one each.
    */
   protected static Executors executors() {
      synchronized (ImageLoaderBase.class) {
         Executors exec = sExecutors.get();
         if (exec != null) {
            return exec;
         }
         exec = new Executors();
         sExecutors = new WeakReference<Executors>(exec);
         return exec;
      }
   }

   public ImageLoaderBase() {
      // This strong reference keeps the shared pools alive for as long as this loader lives.
      mExecutors = executors();
      mUri = new ConditionalValue<>();
      mImageSize = new ConditionalValue<>();
      mSizeConstraints = new ConditionalValue<>();
      mPreviewImageSizeFactor = 0.25f;
      mInternalLock = new Object();
      // Every increment makes tasks and posts that captured an older value stale. Only equality is
      // compared, so the start value carries no meaning.
      mLoaderSequence = new AtomicInteger(Integer.MIN_VALUE);
      mLastStateDispatched = State.EMPTY;
      mReloadOnAttach = false;
      // Only the delayed LOADING dispatch and the size-loader scheduling run on the main thread.
      // Image, preview and error callbacks run on the pool threads.
      mHandler = new Handler(Looper.getMainLooper());
   }

   @Override
   public synchronized void notifyAttachedToWindow() {
      if (mReloadOnAttach) {
         loadImages();
      }
   }

   @Override
   public synchronized void notifyDetachedFromWindow() {
      synchronized (mInternalLock) {
         // The loader was detached before the final image was shown. Work is cancelled but the uri
         // is kept, so attaching again reloads it.
         mReloadOnAttach = mLastStateDispatched != State.SHOWING_IMAGE;
         if (mReloadOnAttach) {
            IOBinding.UriAndHeaders bckup = null;
            synchronized (mUri) {
               if (mUri.isSet()) {
                  bckup = mUri.getUninterruptibly();
               }
            }
            reset();
            if (bckup != null) {
               mUri.set(bckup);
            }
         }
      }
   }

   @Override
   public synchronized void setStateChangeListener(StateChangeListener l) {
      // Without a set uri, the same-uri shortcut in setImageURI cannot fire, so the next
      // setImageURI always reloads.
      mUri.reset(); // this is very important to implicitly reset our reload mechanism
      mStateChangeListener = new WeakReference<>(l);
   }

   @Override
   public synchronized void setIOBinding(IOBinding b) {
      mIOBinding = b;
   }

   synchronized void reset() {
      // The increment comes first so a running task that checks the sequence sees itself as stale
      // even if cancel() does not reach it.
      mLoaderSequence.incrementAndGet();
      if (mSizeLoader != null) {
         mSizeLoader.cancel(true);
      }

      if (mPreviewLoader != null) {
         mPreviewLoader.cancel(true);
      }

      if (mImageLoader != null) {
         mImageLoader.cancel(true);
      }
      mUri.reset();
   }

   @Override
   public synchronized boolean setImageURI(String uri, Header... headers) {
      IOBinding.UriAndHeaders myUri = new IOBinding.UriAndHeaders(uri, headers);
      // when we reset properly, this shouldn't be necessary
      synchronized (mUri) {
         try {
            // The uri is unchanged and constraints are known, so nothing is reloaded and false is
            // returned.
            if (mSizeConstraints.isSet() && mUri.isSet() && Objects.equals(mUri.get(), myUri)) {
               // changing to the same uri does nothing
               return false;
            }
         } catch (InterruptedException e) {
            // if interrupted while waiting for the immutable uri, we have no reliable knowledge, so go on with reset
         }
      }
      reset();
      // A null uri leaves mUri unset after reset() and only reports EMPTY.
      if (uri != null) {
         mUri.set(myUri);
         loadImages();
      } else {
         dispatchState(State.EMPTY);
      }
      return true;
   }

   @Override
   public synchronized void notifySizeConstraints(float widthPx, float heightPx) {
      float[] newSizeConstraint = new float[]{widthPx, heightPx};
      syncBlock:
      synchronized (mSizeConstraints) {
         if (mSizeConstraints.isSet()) {
            float[] sizeConstraint = mSizeConstraints.getUninterruptibly();
            // Changes under 5 px in both dimensions are ignored while an image or preview is
            // shown. For example, 300x200 to 303x198 does not reload.
            if (mUri.isSet() && mSizeConstraints.isSet()
                  && Math.abs(sizeConstraint[0] - newSizeConstraint[0]) < 5.0f
                  && Math.abs(sizeConstraint[1] - newSizeConstraint[1]) < 5.0f
                  && (mLastStateDispatched == State.SHOWING_IMAGE || mLastStateDispatched == State.SHOWING_PREVIEW)) {
               // changing the size constraint does basically nothing, if the original constraint has
               // remained the same and presumably resulting in the same image, if there is currently an image displayed
               // we accept we loose a few pixels for the sake of avoiding layout recalculation loops
               break syncBlock;
            }
         }
         mSizeConstraints.set(newSizeConstraint);
         loadImages();
      }
   }

   /**
    * Cancels the given future and blocks until it has finished. If the current thread becomes interrupted while
    * waiting, the InterruptedException is thrown after the future has finished.
    */
   private void waitForFuture(Future f) throws InterruptedException {
      if (f == null) {
         return;
      }

      // The loop below keeps waiting through interrupts. The previous task has therefore finished
      // before the next one starts, and the interrupt is rethrown afterwards.
      f.cancel(true); // do we need to interrupt? no ..? yes?

      InterruptedException exp = null;
      while (true) {
         try {
            f.get();
            break;
         } catch (InterruptedException e) {
            exp = e;
         } catch (ExecutionException | CancellationException e) {
            // no need to fail; this might be the result of the cancel
            break;
         }
      }
      if (exp != null) {
         throw exp;
      }
   }

   public synchronized void loadImages() {
      if (mSizeLoader != null) {
         mSizeLoader.cancel(true);
      }

      if (mPreviewLoader != null) {
         mPreviewLoader.cancel(true);
      }

      if (mImageLoader != null) {
         mImageLoader.cancel(true);
      }
      mReloadOnAttach = false;
      synchronized (mUri) {
         if (!mUri.isSet()) {
            // this means we are either reset() or unset, so it makes no sense to restart anything
            return;
         }
         // Tasks below capture this value. Any later loadImages, reset or finished image makes
         // them stale.
         final int sequence = mLoaderSequence.incrementAndGet();
         // LOADING is reported only if nothing superseded this load within 100 ms, so fast loads
         // never show a loading state.
         mHandler.postDelayed(() -> {
            if (sequence != mLoaderSequence.get()) {
               // sequence has changed \_(ツ)_/¯
               return;
            }
            try {
               // "loading" is delayed on purpose
               dispatchState(State.LOADING, mUri.get());
            } catch (InterruptedException e) {
               // ignore
            }
         }, 100);

         // A cached size is reported synchronously, before any task is scheduled.
         int[] bounds = mIOBinding.cachedGetImageSize(mUri.getUninterruptibly().uri, mUri.getUninterruptibly().headers);
         if (bounds != null) {
            StateChangeListener l = getStateChangeListener();
            if (l != null) {
               l.imageSizeKnown(bounds[0], bounds[1]);
            }
         }
         // The 100 ms delay collapses rapid successive calls: only the runnable whose sequence is
         // still current submits work.
         Runnable sizeLoader = () -> {
            if (sequence != mLoaderSequence.get()) {
               // sequence has changed and our job is officially canceled
               return;
            }

            // The previous size task is captured so the new one waits for it to finish before
            // starting.
            final Future prevTask = mSizeLoader;
            mSizeLoader = mExecutors.sImageSizeExec.submit(() -> {
               try {
                  waitForFuture(prevTask);
                  Interrupt.check();
                  IOBinding.UriAndHeaders uri = mUri.get();
                  int[] bounds1 = mIOBinding.quickGetImageSize(uri.uri, uri.headers);
                  Interrupt.check();
                  synchronized (ImageLoaderBase.this) {
                     // The size is published under the loader lock, after one more interrupt
                     // check, so a cancelled task cannot set it.
                     Interrupt.check(); // make sure we have observed the lock, even if our interrupted state has changed
                     mImageSize.set(bounds1); // null is marker for unknown size
                     if (bounds1 != null) {
                        StateChangeListener l = getStateChangeListener();
                        if (l != null) {
                           l.imageSizeKnown(bounds1[0], bounds1[1]);
                        }
                     }
                  }

                  // No constraints are known yet. notifySizeConstraints calls loadImages later,
                  // which starts the loaders.
                  if (!mSizeConstraints.isSet()) {
                     // no size constraints known yet: loading starts when they are notified
                     return;
                  }

                  if (sequence != mLoaderSequence.get()) {
                     // sequence has changed and our job is officially canceled
                     return;
                  }
                  spawnImageLoaders(sequence);
               } catch (Throwable t) {
                  // if we have been interrupted, it may be thrown as many potential nested exceptions?
                  if (Interrupt.traceContainsInterrupt(t)) {
                     return;
                  }
                  dispatchState(State.ERROR, t);
               }
            }, 1);
         };
         mHandler.postDelayed(sizeLoader, 100);
      }

   }

   /**
    * Defaults to 1/4
    */
   @Override
   public void setPreviewImageSizeFactor(float factor) {
      mPreviewImageSizeFactor = factor;
   }

   public synchronized void spawnImageLoaders(final int sequence) {
      synchronized (mInternalLock) {
         if (mPreviewLoader != null) {
            mPreviewLoader.cancel(true);
         }

         if (mImageLoader != null) {
            mImageLoader.cancel(true);
         }

         // Captured after cancelling, so the new full-image task waits until the old one has
         // finished.
         final Future prevTask = mImageLoader;
         Runnable rLoadImage = () -> {
            // This runs directly or from the preview task after the preview is dispatched. So the
            // full image is always loaded after the preview is shown.
            mImageLoader = mExecutors.sImageLoaderExec.submit(() -> {
               executors();
               Bitmap img = null;
               try {
                  waitForFuture(prevTask);
                  if (mLoaderSequence.get() != sequence) {
                     throw new InterruptedException();
                  }

                  img = imageLoadTask(1.0f);
                  synchronized (mInternalLock) {
                     if (mLoaderSequence.get() != sequence) {
                        // note, that the interrupted state is not reset because in very most cases the sequence now means,
                        // that there is nothing that must (re)be performed, e.g. because we have been reset together with a new uri
                        throw new InterruptedException();
                     }
                     // state of interrupted must not become observable
                     Interrupt.check();
                     // Bumping the sequence makes the pending delayed LOADING post stale. It can
                     // no longer overwrite SHOWING_IMAGE.
                     mLoaderSequence.incrementAndGet();
                     dispatchState(State.SHOWING_IMAGE, img);
                  }
               } catch (Throwable t) {
                  if (Interrupt.traceContainsInterrupt(t)) {
                     return;
                  }
                  dispatchState(State.ERROR, t);
               }
            }, 1);
         };

         // A factor of zero or less disables the preview, and the full image loads directly.
         if (mPreviewImageSizeFactor > 0) {
            final Future prevPrevTask = mPreviewLoader;
            mPreviewLoader = mExecutors.sImagePreviewExec.submit(() -> {
               try {
                  waitForFuture(prevPrevTask);
                  if (mLoaderSequence.get() != sequence) {
                     throw new InterruptedException();
                  }

                  Bitmap previewImage = imageLoadTask(mPreviewImageSizeFactor);
                  synchronized (mInternalLock) {
                     if (mLoaderSequence.get() != sequence) {
                        // note, that the interrupted state is not reset because in very most cases the sequence now means,
                        // that there is nothing that must (re)be performed, e.g. because we have been reset together with a new uri
                        throw new InterruptedException();
                     }
                     Interrupt.check();
                     dispatchState(State.SHOWING_PREVIEW, previewImage);
                     rLoadImage.run();
                  }
               } catch (Throwable t) {
                  // Any failure from a superseded load is dropped before the interrupt check,
                  // including ordinary errors.
                  if (mLoaderSequence.get() != sequence) {
                     // the sequence has changed (e.g. by reset/loadImages), so there is nothing to report
                     return;
                  }

                  if (Interrupt.traceContainsInterrupt(t)) {
                     // not cancelled: the binding has no preview uri, so the full image loads
                     if (!Thread.currentThread().isInterrupted()) {
                        rLoadImage.run();
                     }
                     return;
                  }
                  dispatchState(State.ERROR, t);
               }
            }, 1);
         } else {
            rLoadImage.run();
         }

      } // sync

   }

   /**
    * Loads the Bitmap from the uri
    *
    * @param factor The preview factor. Useful values are 0.25 or 0.5
    */
   protected Bitmap imageLoadTask(float factor) throws Exception {
      int[] sizeBounds = mImageSize.get(); // may be null
      // The constraints are copied so scaling them by factor leaves the stored constraints intact.
      // For example, 800x600 with factor 0.25 gives 200x150.
      float[] sizeConstraint = Arrays.copyOf(mSizeConstraints.get(), 2);
      sizeConstraint[0] *= factor;
      sizeConstraint[1] *= factor;
      float[] targetSize = computeEffectiveMinimalImageSize(sizeBounds, sizeConstraint);

      IOBinding.UriAndHeaders headers = mUri.get();
      IOBinding.UriAndHeaders newHeaders = mIOBinding.adaptUriForSize(headers.uri, targetSize[0], targetSize[1], headers.headers);
      // The full image falls back to the original uri. The preview needs a distinct size-adapted
      // uri.
      if (newHeaders != null && !newHeaders.equals(headers)) {
         headers = newHeaders;
      } else if (factor < 1.0f) {
         // without a size adapted uri the preview would load the full image, so it is skipped
         throw new InterruptedException();
      }
      return decodeStream(mIOBinding.readImageData(headers.uri, headers.headers), targetSize[0], targetSize[1]);
   }

   /**
    * Returns the effective required/expected/can be expected image width and height
    *
    * @param bounds     Can be null if unknown
    */
   protected float[] computeEffectiveMinimalImageSize(int[] bounds, float[] constraint) {
      // With the size unknown, the absolute constraint values are used as the target.
      if (bounds == null) {
         return new float[]{Math.abs(constraint[0]), Math.abs(constraint[1])};
      }

      float[] res = new float[]{bounds[0], bounds[1]};
      // This is the width/height ratio. For example, 4000x3000 gives 1.333.
      float ratio = (bounds[0] * 1.0f) / (bounds[1] * 1.0f);
      // A nonzero width constraint fixes the width, and the height follows the ratio. For example,
      // 400 gives 400x300.
      if (constraint[0] != 0) {
         res[0] = Math.abs(constraint[0]);
         res[1] = Math.abs(constraint[0]) / ratio;
      }
      // A positive height constraint enforces at least that height. For example, 400x300 with
      // height 400 becomes 533.3x400.
      if (constraint[1] > 0) {
         if (res[1] < constraint[1] || constraint[0] <= 0) {
            res[0] = (constraint[1] * ratio);
            res[1] = constraint[1];
         }
      } else if (constraint[1] < 0) {
         if (constraint[1] > -res[1] && constraint[0] <= 0) {
            res[0] = Math.min(res[0], Math.abs(constraint[1]) * ratio);
            res[1] = Math.min(res[1], Math.abs(constraint[1]));
         }
      }

      return res;
   }

   protected abstract Bitmap decodeStream(InputStream in, float targetWith, float targetHeight) throws Exception;

   protected StateChangeListener getStateChangeListener() {
      return mStateChangeListener == null ? null : mStateChangeListener.get();
   }

   /**
    * The state is recorded even without a listener. Holding mInternalLock keeps callbacks from the
    * main thread and from pool threads from interleaving.
    */
   void dispatchState(State s, Object... params) {
      synchronized (mInternalLock) {
         mLastStateDispatched = s;
         StateChangeListener l = getStateChangeListener();
         if (l == null) {
            return;
         }

         // params[0] is cast per state, so each caller must pass the matching type: Throwable,
         // UriAndHeaders or Bitmap.
         switch (s) {
            case EMPTY:
               l.empty();
               break;
            case ERROR:
               l.error((Throwable) params[0]);
               break;
            case LOADING:
               IOBinding.UriAndHeaders uri = (IOBinding.UriAndHeaders) params[0];
               l.loading(uri.uri, uri.headers);
               break;
            case SHOWING_PREVIEW:
               l.preview((Bitmap) params[0]);
               break;
            case SHOWING_IMAGE:
               l.image((Bitmap) params[0]);
               break;
            default:
               break;
         }
      }
   }

}
