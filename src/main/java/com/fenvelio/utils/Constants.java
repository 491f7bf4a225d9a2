package com.fenvelio.utils;

import com.fenvelio.westickers.BackgroundActivity;

/**
 * Process-wide flags and counters shared by the screens.
 */
public class Constants {
    public static boolean showUpdateDialog = true;
    public static int click_count = 1;
    public static int clicked_count = 0;
    public static String detail_screen_add_to_whatsapp = "0";
    /**
     * Set by BackgroundActivity.onCreate. Each new instance replaces the stored one, and it is
     * null until the first one is created.
     */
    public static BackgroundActivity backgroundActivity;
}
