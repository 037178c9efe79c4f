package com.melvaren.digitalsignage;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background_gradient_end = 0x7f05001e;
    public static int background_gradient_start = 0x7f05001f;
    public static int default_background = 0x7f05002c;
    public static int fastlane_background = 0x7f050033;
    public static int launcher_background = 0x7f050038;
    public static int search_opaque = 0x7f050086;
    public static int selected_background = 0x7f05008b;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_icon_your_company = 0x7f070054;
    public static int banner = 0x7f070055;
    public static int default_background = 0x7f070056;
    public static int melvaren_app_icon = 0x7f070057;
    public static int melvaren_splash = 0x7f070058;
    public static int melvaren_tv_banner = 0x7f070059;
    public static int ic_launcher_foreground = 0x7f070060;
    public static int movie = 0x7f070093;
  }

  public static final class id {
    private id() {}

    public static int details_fragment = 0x7f09007f;
    public static int main_browse_fragment = 0x7f0900f0;
  }

  public static final class layout {
    private layout() {}

    public static int activity_details = 0x7f0b001c;
    public static int activity_main = 0x7f0b001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int melvaren_tv_icon = 0x7f0c0000;
    public static int melvaren_tv_icon_round = 0x7f0c0001;
    public static int ic_launcher = 0x7f0c0002;
    public static int ic_launcher_round = 0x7f0c0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e0027;
    public static int browse_title = 0x7f0e0028;
    public static int buy_1 = 0x7f0e0029;
    public static int buy_2 = 0x7f0e002a;
    public static int dismiss_error = 0x7f0e0032;
    public static int error_fragment = 0x7f0e0033;
    public static int error_fragment_message = 0x7f0e0034;
    public static int grid_view = 0x7f0e0035;
    public static int movie = 0x7f0e005c;
    public static int personal_settings = 0x7f0e005e;
    public static int related_movies = 0x7f0e005f;
    public static int rent_1 = 0x7f0e0060;
    public static int rent_2 = 0x7f0e0061;
    public static int watch_trailer_1 = 0x7f0e0064;
    public static int watch_trailer_2 = 0x7f0e0065;
  }

  public static final class style {
    private style() {}

    public static int Theme_MelvaRenDigitalSignage = 0x7f0f0130;
  }
}
