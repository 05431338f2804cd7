/*
 * Wraps the lottie_test layout, whose root is a LottieAnimationView. inflate inflates it
 * unattached, optionally adds it to a parent, and passes it to bind. The root and the lottieTest
 * field are the same view object.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;

import de.brilaro.cewe.cewefotowelt.R;

public final class LottieTestBinding implements ViewBinding {
  @NonNull
  private final LottieAnimationView rootView;

  @NonNull
  public final LottieAnimationView lottieTest;

  private LottieTestBinding(@NonNull LottieAnimationView rootView,
      @NonNull LottieAnimationView lottieTest) {
    this.rootView = rootView;
    this.lottieTest = lottieTest;
  }

  @Override
  @NonNull
  public LottieAnimationView getRoot() {
    return rootView;
  }

  @NonNull
  public static LottieTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LottieTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.lottie_test, parent, false);
    // With attachToParent true, a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LottieTestBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same root view is cast once for the field and again for the root, so both references
    // point to one view; a different root type throws ClassCastException.
    LottieAnimationView lottieAnimationView = (LottieAnimationView) rootView;

    return new LottieTestBinding((LottieAnimationView) rootView, lottieAnimationView);
  }
}
