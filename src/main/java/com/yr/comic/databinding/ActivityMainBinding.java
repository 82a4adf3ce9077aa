/*
 * Gives typed access to the views of the activity_main layout: both inflate methods build the view
 * tree and hand its root to bind, which finds the ad image, skip text and web view by ID and keeps
 * them with the root.
 */
package com.yr.comic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.yr.comic.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivAd;

  @NonNull
  public final TextView tvSkip;

  @NonNull
  public final WebView web;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivAd,
      @NonNull TextView tvSkip, @NonNull WebView web) {
    this.rootView = rootView;
    this.ivAd = ivAd;
    this.tvSkip = tvSkip;
    this.web = web;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and adding afterwards returns the layout's own root rather than the
    // parent; a null parent with attachToParent true fails here.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    String missingId;
    // The first lookup that finds nothing stores its field name and exits the block to the throw
    // below.
    missingId:
    {
      ImageView ivAd = rootView.findViewById(R.id.iv_ad);
      if (ivAd == null) {
        missingId = "ivAd";
        break missingId;
      }

      TextView tvSkip = rootView.findViewById(R.id.tv_skip);
      if (tvSkip == null) {
        missingId = "tvSkip";
        break missingId;
      }

      WebView web = rootView.findViewById(R.id.web);
      if (web == null) {
        missingId = "web";
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new ActivityMainBinding((FrameLayout) rootView, ivAd, tvSkip, web);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
