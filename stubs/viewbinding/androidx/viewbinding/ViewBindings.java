/*
 * Stand-in for androidx.viewbinding's ViewBindings, which no registry here serves: the one lookup
 * that ActivityMainBinding calls.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Looks up the views of a binding. */
public final class ViewBindings {
  private ViewBindings() {}

  /** The view with this id among rootView's children and their descendants, or null. */
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int i = 0; i < group.getChildCount(); i++) {
      View found = group.getChildAt(i).findViewById(id);
      if (found != null) {
        return (T) found;
      }
    }
    return null;
  }
}
