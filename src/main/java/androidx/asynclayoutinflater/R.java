package androidx.asynclayoutinflater;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int alpha = 2130968623;

    public static int font = 2130968776;

    public static int fontProviderAuthority = 2130968778;

    public static int fontProviderCerts = 2130968779;

    public static int fontProviderFetchStrategy = 2130968781;

    public static int fontProviderFetchTimeout = 2130968782;

    public static int fontProviderPackage = 2130968783;

    public static int fontProviderQuery = 2130968784;

    public static int fontStyle = 2130968786;

    public static int fontVariationSettings = 2130968787;

    public static int fontWeight = 2130968788;

    public static int ttcIndex = 2130969001;
  }

  public static final class color {
    private color() {}

    public static int notification_action_color_filter = 2131099951;

    public static int notification_icon_bg_color = 2131099952;

    public static int ripple_material_light = 2131099963;

    public static int secondary_text_default_material_light = 2131099965;
  }

  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material = 2131165302;

    public static int compat_button_inset_vertical_material = 2131165303;

    public static int compat_button_padding_horizontal_material = 2131165304;

    public static int compat_button_padding_vertical_material = 2131165305;

    public static int compat_control_corner_material = 2131165306;

    public static int compat_notification_large_icon_max_height = 2131165307;

    public static int compat_notification_large_icon_max_width = 2131165308;

    public static int notification_action_icon_size = 2131165465;

    public static int notification_action_text_size = 2131165466;

    public static int notification_big_circle_margin = 2131165467;

    public static int notification_content_margin_start = 2131165468;

    public static int notification_large_icon_height = 2131165469;

    public static int notification_large_icon_width = 2131165470;

    public static int notification_main_column_padding_top = 2131165471;

    public static int notification_media_narrow_margin = 2131165472;

    public static int notification_right_icon_size = 2131165473;

    public static int notification_right_side_padding_top = 2131165474;

    public static int notification_small_icon_background_padding = 2131165475;

    public static int notification_small_icon_size_as_large = 2131165476;

    public static int notification_subtext_size = 2131165477;

    public static int notification_top_pad = 2131165478;

    public static int notification_top_pad_large_text = 2131165479;
  }

  public static final class drawable {
    private drawable() {}

    public static int notification_action_background = 2131231458;

    public static int notification_bg = 2131231459;

    public static int notification_bg_low = 2131231460;

    public static int notification_bg_low_normal = 2131231461;

    public static int notification_bg_low_pressed = 2131231462;

    public static int notification_bg_normal = 2131231463;

    public static int notification_bg_normal_pressed = 2131231464;

    public static int notification_icon_background = 2131231465;

    public static int notification_template_icon_bg = 2131231467;

    public static int notification_template_icon_low_bg = 2131231468;

    public static int notification_tile_bg = 2131231469;

    public static int notify_panel_notification_icon_bg = 2131231470;
  }

  public static final class id {
    private id() {}

    public static int action_container = 2131361843;

    public static int action_divider = 2131361845;

    public static int action_image = 2131361846;

    public static int action_text = 2131361853;

    public static int actions = 2131361854;

    public static int async = 2131361901;

    public static int blocking = 2131361980;

    public static int chronometer = 2131362037;

    public static int forever = 2131362211;

    public static int icon = 2131362278;

    public static int icon_group = 2131362281;

    public static int info = 2131362290;

    public static int italic = 2131362518;

    public static int line1 = 2131362540;

    public static int line3 = 2131362541;

    public static int normal = 2131362812;

    public static int notification_background = 2131362814;

    public static int notification_main_column = 2131362815;

    public static int notification_main_column_container = 2131362816;

    public static int right_icon = 2131362865;

    public static int right_side = 2131362866;

    public static int tag_transition_group = 2131362940;

    public static int tag_unhandled_key_event_manager = 2131362941;

    public static int tag_unhandled_key_listeners = 2131362942;

    public static int text = 2131362945;

    public static int text2 = 2131362947;

    public static int time = 2131362967;

    public static int title = 2131362968;
  }

  public static final class integer {
    private integer() {}

    public static int status_bar_notification_info_maxnum = 2131427351;
  }

  public static final class layout {
    private layout() {}

    public static int notification_action = 2131558801;

    public static int notification_action_tombstone = 2131558802;

    public static int notification_template_custom_big = 2131558809;

    public static int notification_template_icon_group = 2131558810;

    public static int notification_template_part_chronometer = 2131558814;

    public static int notification_template_part_time = 2131558815;
  }

  public static final class string {
    private string() {}

    public static int status_bar_notification_info_overflow = 2131886698;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification = 2131951931;

    public static int TextAppearance_Compat_Notification_Info = 2131951932;

    public static int TextAppearance_Compat_Notification_Line2 = 2131951934;

    public static int TextAppearance_Compat_Notification_Time = 2131951937;

    public static int TextAppearance_Compat_Notification_Title = 2131951939;

    public static int Widget_Compat_NotificationActionContainer = 2131952059;

    public static int Widget_Compat_NotificationActionText = 2131952060;
  }

  public static final class styleable {
    private styleable() {}

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int[] ColorStateListItem = new int[] {
        16843173, 16843551, 16844359, 2130968623, 2130968816
    };

    public static int[] FontFamily = new int[] {
        2130968778, 2130968779, 2130968780, 2130968781, 2130968782, 2130968783, 2130968784, 2130968785
    };

    public static int[] FontFamilyFont = new int[] {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130968776, 2130968786, 2130968787, 2130968788, 2130969001
    };

    public static int[] GradientColor = new int[] {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
    };

    public static int[] GradientColorItem = new int[] {
        16843173, 16844052
    };
  }
}
