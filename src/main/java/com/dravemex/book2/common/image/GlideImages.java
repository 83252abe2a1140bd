/*
 * Hands out request managers for a Context, FragmentActivity or Fragment by calling Glide.with and
 * casting the result to ImageRequestManager; each cast throws ClassCastException when Glide
 * returns a manager of another class.
 */
package com.dravemex.book2.common.image;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Entry points that return Glide's request manager as {@link ImageRequestManager}.
 */
public final class GlideImages {

  public static ImageRequestManager with(Context context) {
    return (ImageRequestManager) Glide.with(context);
  }

  public static ImageRequestManager with(FragmentActivity activity) {
    return (ImageRequestManager) Glide.with(activity);
  }

  public static ImageRequestManager with(Fragment fragment) {
    return (ImageRequestManager) Glide.with(fragment);
  }
}
