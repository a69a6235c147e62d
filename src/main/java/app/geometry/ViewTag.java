/*
 * Pairs a possibly null Android view with a possibly null tag in one immutable holder.
 */
package app.geometry;

import android.view.View;

import org.jetbrains.annotations.Nullable;

public final class ViewTag {
  @Nullable public final View view;
  @Nullable public final Object tag;

  public ViewTag(@Nullable View view, @Nullable Object tag) {
    this.view = view;
    this.tag = tag;
  }

  @Nullable
  public final View getView() {
    return this.view;
  }

  @Nullable
  public final Object getTag() {
    return this.tag;
  }
}
