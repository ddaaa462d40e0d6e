package ir.alrenix.ilia;

public final class R {
  private R() {}

  public static final class color {
    public static int ilia_bg=0x7f030008;
    public static int ilia_gold=0x7f030009;

    private color() {}
  }
  public static final class drawable {
    public static int ic_launcher_foreground=0x7f050008;
    public static int ic_launcher_monochrome=0x7f050009;
    public static int ic_notification=0x7f05000a;
    public static int notif_bg=0x7f05000b;
    public static int transparent=0x7f050019;
    public static int widget_bg_dark=0x7f05001a;
    public static int widget_bg_glass=0x7f05001b;
    public static int widget_bg_light=0x7f05001c;
    public static int widget_chip_dark=0x7f05001d;
    public static int widget_chip_light=0x7f05001e;
    public static int widget_preview_full=0x7f05001f;
    public static int widget_preview_small=0x7f050020;

    private drawable() {}
  }
  public static final class font {
    public static int amiri_regular=0x7f060000;
    public static int vazirmatn_bold=0x7f060001;
    public static int vazirmatn_medium=0x7f060002;
    public static int vazirmatn_regular=0x7f060003;

    private font() {}
  }
  public static final class id {
    public static int n_day=0x7f070040;
    public static int n_event=0x7f070041;
    public static int n_row=0x7f070042;
    public static int n_text=0x7f070043;
    public static int w_clock=0x7f070062;
    public static int w_date=0x7f070063;
    public static int w_date2=0x7f070064;
    public static int w_event=0x7f070065;
    public static int w_next=0x7f070066;
    public static int w_root=0x7f070067;
    public static int w_t1=0x7f070068;
    public static int w_t2=0x7f070069;
    public static int w_t3=0x7f07006a;
    public static int w_t4=0x7f07006b;
    public static int w_t5=0x7f07006c;
    public static int w_t6=0x7f07006d;
    public static int w_times=0x7f07006e;

    private id() {}
  }
  public static final class layout {
    public static int notif_full=0x7f090005;
    public static int notif_row=0x7f090006;
    public static int widget_full=0x7f09000d;
    public static int widget_small=0x7f09000e;

    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f0a0000;

    private mipmap() {}
  }
  public static final class raw {
    public static int azan_aghati=0x7f0b0000;
    public static int azan_kazemzadeh=0x7f0b0001;
    public static int azan_moazzenzadeh=0x7f0b0002;
    public static int azan_mohammadpour=0x7f0b0003;

    private raw() {}
  }
  public static final class string {
    public static int app_name=0x7f0c0001;
    public static int widget_full_desc=0x7f0c005b;
    public static int widget_full_name=0x7f0c005c;
    public static int widget_small_desc=0x7f0c005d;
    public static int widget_small_name=0x7f0c005e;

    private string() {}
  }
  public static final class style {
    public static int Theme_Ilia=0x7f0d000a;

    private style() {}
  }
  public static final class xml {
    public static int network_security_config=0x7f0f0001;
    public static int update_paths=0x7f0f0002;
    public static int widget_full=0x7f0f0003;
    public static int widget_small=0x7f0f0004;

    private xml() {}
  }
}
