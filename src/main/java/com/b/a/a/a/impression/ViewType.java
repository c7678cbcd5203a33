/*
 * Integer codes for a view's role while the tree is built: root, skipped, or an ordinary view.
 */
package com.b.a.a.a.impression;

/** How the tracker treats a view while it builds the tree. */
public final class ViewType {
  public static final int ROOT = 0;
  public static final int IGNORED = 1;
  public static final int VIEW = 2;
}
