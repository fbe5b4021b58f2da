/*
 * Holds one integer resource id, assigned by the static initializer when the class loads.
 */
package app.viewtree;

public final class ViewTreeIds
{

  // Resource id value
  public static final int view_tree_view_model_store_owner;

  static
  {
    view_tree_view_model_store_owner = 2131296800;
  }
}
