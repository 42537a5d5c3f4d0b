package androidx.lifecycle.ktx;

public final class R {
  private R() {}

  public static final class id {
    public static int view_tree_lifecycle_owner;

    static {
      view_tree_lifecycle_owner = 0x7f0800cd; // resource id
    }

    private id() {}
  }
}
