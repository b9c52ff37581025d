/*
 * Stand-in for androidx.viewbinding's ViewBinding, which no registry here serves: the one member
 * that ActivityMainBinding implements.
 */
package androidx.viewbinding;

import android.view.View;

/** A generated binding of a layout's views. */
public interface ViewBinding {
  /** The layout's top view. */
  View getRoot();
}
