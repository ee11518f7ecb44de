package com.mitavo.iabplugin;

public final class R {

    public static final class string {

        public static final int app_name = 2130968585;

        public static final int status_bar_notification_info_overflow = 2130968584;

    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification = 2131099649;

        public static final int TextAppearance_Compat_Notification_Info = 2131099650;

        public static final int TextAppearance_Compat_Notification_Line2 = 2131099659;

        public static final int TextAppearance_Compat_Notification_Time = 2131099653;

        public static final int TextAppearance_Compat_Notification_Title = 2131099655;

        public static final int Widget_Compat_NotificationActionContainer = 2131099657;

        public static final int Widget_Compat_NotificationActionText = 2131099658;

    }

    public static final class styleable {

        public static final int FontFamily_fontProviderAuthority = 0x00000000;//2130771971

        public static final int FontFamily_fontProviderCerts = 0x00000003;//2130771974

        public static final int FontFamily_fontProviderFetchStrategy = 0x00000004;//2130771975

        public static final int FontFamily_fontProviderFetchTimeout = 0x00000005;//2130771976

        public static final int FontFamily_fontProviderPackage = 0x00000001;//2130771972

        public static final int FontFamily_fontProviderQuery = 0x00000002;//2130771973

        public static final int[] FontFamily = {
                0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
                0x7f010007, 0x7f010008
        };

        public static final int FontFamilyFont_font = 0x00000001;//2130771978

        public static final int FontFamilyFont_fontStyle = 0x00000000;//2130771977

        public static final int FontFamilyFont_fontWeight = 0x00000002;//2130771979

        public static final int[] FontFamilyFont = {
                0x7f010009, 0x7f01000a, 0x7f01000b
        };

    }

    public static final class layout {

        public static final int notification_action = 2130903046;

        public static final int notification_action_tombstone = 2130903047;

        public static final int notification_template_custom_big = 2130903054;

        public static final int notification_template_icon_group = 2130903055;

        public static final int notification_template_part_chronometer = 2130903059;

        public static final int notification_template_part_time = 2130903060;

    }

    public static final class integer {

        public static final int cancel_button_image_alpha = 2131361792;

        public static final int status_bar_notification_info_maxnum = 2131361794;

    }

    public static final class id {

        public static final int action_container = 2131296293;

        public static final int action_divider = 2131296300;

        public static final int action_image = 2131296294;

        public static final int action_text = 2131296295;

        public static final int actions = 2131296310;

        public static final int async = 2131296261;

        public static final int blocking = 2131296262;

        public static final int chronometer = 2131296305;

        public static final int forever = 2131296263;

        public static final int icon = 2131296307;

        public static final int icon_group = 2131296311;

        public static final int info = 2131296306;

        public static final int italic = 2131296264;

        public static final int line1 = 2131296256;

        public static final int line3 = 2131296257;

        public static final int normal = 2131296265;

        public static final int notification_background = 2131296308;

        public static final int notification_main_column = 2131296302;

        public static final int notification_main_column_container = 2131296301;

        public static final int right_icon = 2131296309;

        public static final int right_side = 2131296303;

        public static final int text = 2131296258;

        public static final int text2 = 2131296259;

        public static final int time = 2131296304;

        public static final int title = 2131296260;

    }

    public static final class drawable {

        public static final int notification_action_background = 2130837506;

        public static final int notification_bg = 2130837507;

        public static final int notification_bg_low = 2130837508;

        public static final int notification_bg_low_normal = 2130837509;

        public static final int notification_bg_low_pressed = 2130837510;

        public static final int notification_bg_normal = 2130837511;

        public static final int notification_bg_normal_pressed = 2130837512;

        public static final int notification_icon_background = 2130837513;

        public static final int notification_template_icon_bg = 2130837516;

        public static final int notification_template_icon_low_bg = 2130837517;

        public static final int notification_tile_bg = 2130837514;

        public static final int notify_panel_notification_icon_bg = 2130837515;

    }

    public static final class dimen {

        public static final int compat_button_inset_horizontal_material = 2131165188;

        public static final int compat_button_inset_vertical_material = 2131165189;

        public static final int compat_button_padding_horizontal_material = 2131165190;

        public static final int compat_button_padding_vertical_material = 2131165191;

        public static final int compat_control_corner_material = 2131165192;

        public static final int notification_action_icon_size = 2131165193;

        public static final int notification_action_text_size = 2131165194;

        public static final int notification_big_circle_margin = 2131165195;

        public static final int notification_content_margin_start = 2131165185;

        public static final int notification_large_icon_height = 2131165196;

        public static final int notification_large_icon_width = 2131165197;

        public static final int notification_main_column_padding_top = 2131165186;

        public static final int notification_media_narrow_margin = 2131165187;

        public static final int notification_right_icon_size = 2131165198;

        public static final int notification_right_side_padding_top = 2131165184;

        public static final int notification_small_icon_background_padding = 2131165199;

        public static final int notification_small_icon_size_as_large = 2131165200;

        public static final int notification_subtext_size = 2131165201;

        public static final int notification_top_pad = 2131165202;

        public static final int notification_top_pad_large_text = 2131165203;

    }

    public static final class color {

        public static final int notification_action_color_filter = 2131230720;

        public static final int notification_icon_bg_color = 2131230721;

        public static final int primary_text_default_material_dark = 2131230723;

        public static final int ripple_material_light = 2131230724;

        public static final int secondary_text_default_material_dark = 2131230725;

        public static final int secondary_text_default_material_light = 2131230726;

    }

    public static final class bool {

        public static final int abc_action_bar_embed_tabs = 2131034112;

    }

    public static final class attr {

        public static final int font = 2130771978;

        public static final int fontProviderAuthority = 2130771971;

        public static final int fontProviderCerts = 2130771974;

        public static final int fontProviderFetchStrategy = 2130771975;

        public static final int fontProviderFetchTimeout = 2130771976;

        public static final int fontProviderPackage = 2130771972;

        public static final int fontProviderQuery = 2130771973;

        public static final int fontStyle = 2130771977;

        public static final int fontWeight = 2130771979;

    }

    public static final class anim {}

}
