/*
 * Turns the main activity's layout into an object with one typed field per required view. The
 * inflate overloads inflate the layout resource, optionally add it to a parent, and pass the
 * result to bind. bind looks up each child by id in a fixed order and stops at the first one that
 * is missing. It throws a NullPointerException that names that id's resource.
 */
package com.brarerix.queuedisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.brarerix.queuedisplay.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText baseUrlInput;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final MaterialButton reconfigureButton;

  /**
   * This is the same object as rootView, because bind casts the root and passes it in twice; it is
   * never looked up by id.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final ScrollView setupPanel;

  @NonNull
  public final EditText tokenInput;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull EditText baseUrlInput,
      @NonNull TextView errorText, @NonNull MaterialButton reconfigureButton,
      @NonNull FrameLayout root, @NonNull MaterialButton saveButton,
      @NonNull ScrollView setupPanel, @NonNull EditText tokenInput, @NonNull WebView webView) {
    this.rootView = rootView;
    this.baseUrlInput = baseUrlInput;
    this.errorText = errorText;
    this.reconfigureButton = reconfigureButton;
    this.root = root;
    this.saveButton = saveButton;
    this.setupPanel = setupPanel;
    this.tokenInput = tokenInput;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * This inflates with no parent, so the returned root has no layout parameters from any
   * container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and added by hand afterwards, so bind receives the
    // layout's own root rather than the parent. When attachToParent is true, parent must be
    // non-null or addView fails.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  @SuppressWarnings("ResourceType")
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Before each lookup, id is set to the id about to be searched, so a break leaves the failing
    // id behind. For example, a layout with no saveButton breaks here with id equal to
    // R.id.saveButton.
    missingId: {
      id = R.id.baseUrlInput;
      EditText baseUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (baseUrlInput == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.reconfigureButton;
      MaterialButton reconfigureButton = ViewBindings.findChildViewById(rootView, id);
      if (reconfigureButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a FrameLayout.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.setupPanel;
      ScrollView setupPanel = ViewBindings.findChildViewById(rootView, id);
      if (setupPanel == null) {
        break missingId;
      }

      id = R.id.tokenInput;
      EditText tokenInput = ViewBindings.findChildViewById(rootView, id);
      if (tokenInput == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityMainBinding(root, baseUrlInput, errorText,
          reconfigureButton, root, saveButton, setupPanel, tokenInput, webView);
    }
    // getResourceName gives the full resource name for the id, so the error message identifies
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
