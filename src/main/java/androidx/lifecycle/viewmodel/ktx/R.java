package androidx.lifecycle.viewmodel.ktx;

public final class R {
  private R() {}

  public static final class id {
    public static int view_tree_view_model_store_owner;

    static {
      view_tree_view_model_store_owner = 0x7f0800cf; // resource id
    }

    private id() {}
  }
}
