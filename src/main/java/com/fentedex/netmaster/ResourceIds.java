/*
 * Holds integer constants that pair attribute-id arrays with positions into those arrays, one
 * group per custom view or component. Each int[] in Styleable lists the attribute ids for one
 * group. Each int named Group_attr is the position of that attribute within the array named Group.
 * Code that reads a group's attributes needs both halves: the array to ask for the whole set, and
 * the index constant to pick one entry out of the result. All values are compile-time constants
 * and nothing is computed at runtime.
 */
package com.fentedex.netmaster;

/**
 * Has no members of its own beyond the nested holder, so it only serves as a namespace for the
 * constants below.
 */
public final class ResourceIds {
    /**
     * Index constants come first, sorted by name, and the id arrays follow. Where an index is
     * declared says nothing about its value: ActionBar_backColor is declared first but is 2, while
     * ActionBar_title is 0. Every index constant here is smaller than the length of its group's
     * array, which keeps every lookup in bounds.
     */
    public static final class Styleable {
        /**
         * The eight ActionBar indices, 0 to 7, cover every slot of the eight-entry ActionBar
         * array; for example, ActionBar_fontIconSize = 7 selects its last entry, 2130771975.
         */
        public static final int ActionBar_backColor = 2;
        public static final int ActionBar_fontIcon = 3;
        public static final int ActionBar_fontIconLdrtl = 4;
        public static final int ActionBar_fontIconSize = 7;
        public static final int ActionBar_layoutFullLine = 5;
        public static final int ActionBar_title = 0;
        public static final int ActionBar_titleSize = 6;
        public static final int ActionBar_txtColor = 1;
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int BatteryProgressBar_progressBgColor = 0;
        public static final int BatteryProgressBar_progressColor = 1;
        public static final int CheckBackGroundView_isDrawBgCircle = 2;
        public static final int CheckBackGroundView_nsideWidth = 1;
        public static final int CheckBackGroundView_outsideWidth = 0;
        public static final int CircleImageView_CircleImageView_border_color = 1;
        public static final int CircleImageView_CircleImageView_border_width = 0;
        /**
         * CircleProgressBar has twelve indices, 0 to 11, matching the twelve ids in its array,
         * with maxProgress at 0 and circleMargin at 11.
         */
        public static final int CircleProgressBar_CircleBgColor = 4;
        public static final int CircleProgressBar_CircleInsideBgColor = 7;
        public static final int CircleProgressBar_CirclePaintColor = 5;
        public static final int CircleProgressBar_CircleProgressBgColor = 6;
        public static final int CircleProgressBar_circleMargin = 11;
        public static final int CircleProgressBar_drawCircleInsideBG = 8;
        public static final int CircleProgressBar_maxProgress = 0;
        public static final int CircleProgressBar_progress = 1;
        public static final int CircleProgressBar_progressBGStrokeWidth = 3;
        public static final int CircleProgressBar_progressStrokeWidth = 2;
        public static final int CircleProgressBar_startAngle = 9;
        public static final int CircleProgressBar_sweepAngle = 10;
        public static final int CircleProgress_circleProgressWidth = 0;
        public static final int FontIconView_font = 0;
        public static final int HookView_goneBack = 0;
        public static final int HookView_hookState = 2;
        public static final int HookView_innerCircleRatio = 1;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int ProcessInfoProgressBar_processInfo_bgColor = 0;
        /**
         * RatingBar_stepSize = 8 is the last of nine slots and starImageSize = 0 is the first;
         * clickable at 6 sits between starHalf at 5 and starStep at 7.
         */
        public static final int RatingBar_clickable = 6;
        public static final int RatingBar_starCount = 2;
        public static final int RatingBar_starEmpty = 3;
        public static final int RatingBar_starFill = 4;
        public static final int RatingBar_starHalf = 5;
        public static final int RatingBar_starImageSize = 0;
        public static final int RatingBar_starPadding = 1;
        public static final int RatingBar_starStep = 7;
        public static final int RatingBar_stepSize = 8;
        /**
         * In the RecyclerView group, index 0 is the android_orientation entry. It is also the only
         * RecyclerView array value outside the consecutive run the other ids follow; indices 1 to
         * 4 map into that run.
         */
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 2;
        public static final int RecyclerView_stackFromEnd = 4;
        public static final int RoundImageView_cornerRadius = 0;
        public static final int RoundRectView_round_rect_view_background = 3;
        public static final int RoundRectView_text = 0;
        public static final int RoundRectView_textColor = 2;
        public static final int RoundRectView_textSize = 1;
        public static final int RoundView_backgroundColor = 4;
        public static final int RoundView_bottomLeftRound = 2;
        public static final int RoundView_bottomRightRound = 3;
        public static final int RoundView_round = 5;
        public static final int RoundView_roundAll = 6;
        public static final int RoundView_topLeftRound = 0;
        public static final int RoundView_topRightRound = 1;
        /**
         * Same shape as RecyclerView. RoundedImageView_android_scaleType at 0 points to the first
         * array entry, whose value lies outside the shared run, and the riv_ entries occupy slots
         * 1 through 12 of the thirteen-entry array.
         */
        public static final int RoundedImageView_android_scaleType = 0;
        public static final int RoundedImageView_riv_border_color = 7;
        public static final int RoundedImageView_riv_border_width = 6;
        public static final int RoundedImageView_riv_corner_radius = 1;
        public static final int RoundedImageView_riv_corner_radius_bottom_left = 4;
        public static final int RoundedImageView_riv_corner_radius_bottom_right = 5;
        public static final int RoundedImageView_riv_corner_radius_top_left = 2;
        public static final int RoundedImageView_riv_corner_radius_top_right = 3;
        public static final int RoundedImageView_riv_mutate_background = 8;
        public static final int RoundedImageView_riv_oval = 9;
        public static final int RoundedImageView_riv_tile_mode = 10;
        public static final int RoundedImageView_riv_tile_mode_x = 11;
        public static final int RoundedImageView_riv_tile_mode_y = 12;
        public static final int ScreenDateView_datePaddingLeft = 1;
        public static final int ScreenDateView_dateStyle = 0;
        public static final int SignalVerticalStickView_stickBackground = 0;
        public static final int SmartProgressBar_bgColor = 0;
        public static final int SmartProgressBar_progressChangeColor = 7;
        public static final int SmartProgressBar_progressNormalColor = 1;
        public static final int SmartProgressBar_progressRound = 6;
        public static final int SmartProgressBar_progressWarningOneColor = 2;
        public static final int SmartProgressBar_progressWarningTwoColor = 3;
        public static final int SmartProgressBar_progresssBgWidth = 4;
        public static final int SmartProgressBar_progresssCurrentWidth = 5;
        public static final int SmartProgressBar_progresssStyle = 8;
        public static final int ToastNewsOnlyItem_maxLine = 4;
        public static final int ToastNewsOnlyItem_paddingBottom = 3;
        public static final int ToastNewsOnlyItem_paddingLeft = 0;
        public static final int ToastNewsOnlyItem_paddingRight = 1;
        public static final int ToastNewsOnlyItem_paddingTop = 2;
        public static final int ToastNewsView_inflateStyle = 0;
        public static final int WifiWaveView_scanViewRadius = 2;
        public static final int WifiWaveView_scanViewWidth = 3;
        public static final int WifiWaveView_waveColor = 0;
        public static final int WifiWaveView_waveViewSize = 1;
        /**
         * The com_facebook_ groups follow the same index rule: like_view uses 0 to 5 of a
         * six-entry array, login_view uses 0 to 3 of four, and profile_picture_view uses 0 and 1
         * of two.
         */
        public static final int com_facebook_like_view_com_facebook_auxiliary_view_position = 4;
        public static final int com_facebook_like_view_com_facebook_foreground_color = 0;
        public static final int com_facebook_like_view_com_facebook_horizontal_alignment = 5;
        public static final int com_facebook_like_view_com_facebook_object_id = 1;
        public static final int com_facebook_like_view_com_facebook_object_type = 2;
        public static final int com_facebook_like_view_com_facebook_style = 3;
        public static final int com_facebook_login_view_com_facebook_confirm_logout = 0;
        public static final int com_facebook_login_view_com_facebook_login_text = 1;
        public static final int com_facebook_login_view_com_facebook_logout_text = 2;
        public static final int com_facebook_login_view_com_facebook_tooltip_mode = 3;
        public static final int com_facebook_profile_picture_view_com_facebook_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_com_facebook_preset_size = 0;
        /**
         * Ids ascend within each array. Across all entries except the two android_ ones, the
         * arrays form one unbroken run, each starting one past where the previous ended: ActionBar
         * ends at 2130771975 and AdsAttrs starts at 2130771976. An index constant is only a slot
         * number, so reordering or inserting an id in an array shifts the meaning of every index
         * after it unless those constants change too.
         */
        public static final int[] ActionBar = new int[]{2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975};
        public static final int[] AdsAttrs = new int[]{2130771976, 2130771977, 2130771978};
        public static final int[] BatteryProgressBar = new int[]{2130771979, 2130771980};
        public static final int[] CheckBackGroundView = new int[]{2130771981, 2130771982, 2130771983};
        public static final int[] CircleImageView = new int[]{2130771984, 2130771985};
        public static final int[] CircleProgress = new int[]{2130771986};
        public static final int[] CircleProgressBar = new int[]{2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996, 2130771997, 2130771998};
        public static final int[] FontIconView = new int[]{2130771999};
        public static final int[] HookView = new int[]{2130772000, 2130772001, 2130772002};
        public static final int[] LoadingImageView = new int[]{2130772003, 2130772004, 2130772005};
        public static final int[] ProcessInfoProgressBar = new int[]{2130772006};
        public static final int[] RatingBar = new int[]{2130772007, 2130772008, 2130772009, 2130772010, 2130772011, 2130772012, 2130772013, 2130772014, 2130772015};
        /**
         * 16842948 sits first, so RecyclerView_android_orientation = 0 reads it and
         * RecyclerView_layoutManager = 1 reads 2130772016.
         */
        public static final int[] RecyclerView = new int[]{16842948, 2130772016, 2130772017, 2130772018, 2130772019};
        public static final int[] RoundImageView = new int[]{2130772020};
        public static final int[] RoundRectView = new int[]{2130772021, 2130772022, 2130772023, 2130772024};
        public static final int[] RoundView = new int[]{2130772025, 2130772026, 2130772027, 2130772028, 2130772029, 2130772030, 2130772031};
        public static final int[] RoundedImageView = new int[]{16843037, 2130772032, 2130772033, 2130772034, 2130772035, 2130772036, 2130772037, 2130772038, 2130772039, 2130772040, 2130772041, 2130772042, 2130772043};
        public static final int[] ScreenDateView = new int[]{2130772044, 2130772045};
        public static final int[] SignalVerticalStickView = new int[]{2130772046};
        public static final int[] SmartProgressBar = new int[]{2130772047, 2130772048, 2130772049, 2130772050, 2130772051, 2130772052, 2130772053, 2130772054, 2130772055};
        public static final int[] ToastNewsOnlyItem = new int[]{2130772056, 2130772057, 2130772058, 2130772059, 2130772060};
        public static final int[] ToastNewsView = new int[]{2130772061};
        public static final int[] WifiWaveView = new int[]{2130772062, 2130772063, 2130772064, 2130772065};
        public static final int[] com_facebook_like_view = new int[]{2130772066, 2130772067, 2130772068, 2130772069, 2130772070, 2130772071};
        public static final int[] com_facebook_login_view = new int[]{2130772072, 2130772073, 2130772074, 2130772075};
        /**
         * The last array ends the run at 2130772077. profile_picture_view_com_facebook_preset_size
         * = 0 selects 2130772076, and is_cropped = 1 selects 2130772077.
         */
        public static final int[] com_facebook_profile_picture_view = new int[]{2130772076, 2130772077};
    }
}
