/*
 * Binds the dialog_update layout to typed fields: the inflate methods inflate the layout and pass
 * its root to bind, which resolves the close, update and update-log text views by ID. All fields
 * are final, so each instance holds one fixed set of views.
 */
package com.yr.comic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.yr.comic.R;

public final class DialogUpdateBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvClose;

  @NonNull
  public final TextView tvUpdate;

  @NonNull
  public final TextView tvUpdateLog;

  private DialogUpdateBinding(@NonNull FrameLayout rootView, @NonNull TextView tvClose,
      @NonNull TextView tvUpdate, @NonNull TextView tvUpdateLog) {
    this.rootView = rootView;
    this.tvClose = tvClose;
    this.tvUpdate = tvUpdate;
    this.tvUpdateLog = tvUpdateLog;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is returned detached, and the caller must add it to a window or
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateBinding bind(@NonNull View rootView) {
    String missingId;
    // Lookups run in field order, so if several views are missing only the earliest, tvClose
    // first, is named in the exception.
    missingId:
    {
      TextView tvClose = rootView.findViewById(R.id.tv_close);
      if (tvClose == null) {
        missingId = "tvClose";
        break missingId;
      }

      TextView tvUpdate = rootView.findViewById(R.id.tv_update);
      if (tvUpdate == null) {
        missingId = "tvUpdate";
        break missingId;
      }

      TextView tvUpdateLog = rootView.findViewById(R.id.tv_update_log);
      if (tvUpdateLog == null) {
        missingId = "tvUpdateLog";
        break missingId;
      }

      // Reached only when all three views were found; a root of another type than FrameLayout
      // makes this cast throw ClassCastException.
      return new DialogUpdateBinding((FrameLayout) rootView, tvClose, tvUpdate, tvUpdateLog);
    }
    // The message joins the fixed prefix with the missing field's name, for example ending in
    // tvUpdateLog when only that view is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
