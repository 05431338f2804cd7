package androidx.emoji2;

public final class R {
  private R() {
  }

  public static final class string {
    public static final int app_name = 2131951715;

    private string() {
    }
  }
}
