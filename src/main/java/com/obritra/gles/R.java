package com.obritra.gles;

public final class R {
  private R() {}

  public static final class color {
    public static final int colorAccent = 0x7f060033;
    public static final int colorPrimary = 0x7f060034;
    public static final int colorPrimaryDark = 0x7f060035;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher_background = 0x7f0800bb;
    public static final int ic_launcher_foreground = 0x7f0800bc;

    private drawable() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0f0002;
    public static final int ic_launcher_round = 0x7f0f0003;

    private mipmap() {}
  }
}
