/*
 * Reads and writes app settings in the preferences file "lezhi" through one shared
 * SharedPreferencesUtils instance, which is built lazily on the first call. Each getter supplies
 * its own default, so an unset key still yields a usable value. The font size is also cached in a
 * static field and clamped to 10..48. The page size and widget delay are read as strings and
 * parsed, with a fallback number if parsing fails.
 */
package com.wellalin.lezhi.info;

import android.content.Context;

import com.wellalin.lezhi.constant.Constants;
import com.wellalin.lezhi.utils.SharedPreferencesUtils;

/**
 * 
 * 获取一些设置信息
 *
 */
public final class SystemInfo {
    /**
     * The file name is used only once, when spUtils is first built, so changing it later has no
     * effect on the existing instance.
     */
    private static String xmlName = "lezhi";
    /**
     * volatile so the double-checked locking below publishes a fully built instance to other
     * threads.
     */
    private static volatile SharedPreferencesUtils spUtils = null;

    private SystemInfo() {

    }

    public static int cacheExpiredTime(Context ctx) {
        // Returns 3 until setCacheExpiredTime stores another value; the setter calls this value a
        // day count.
        return createSharedPreferencesUtils(ctx).getInt("cache_expired_time", 3);
    }

    public static void setCacheExpiredTime(Context ctx, int day) {
        createSharedPreferencesUtils(ctx).putInt("cache_expired_time", day);
    }

    public static boolean hasCreatedShortcut(Context ctx) {
        return createSharedPreferencesUtils(ctx).getBoolean("created_shortcut", false);
    }

    public static void setCreatedShortcut(Context ctx, boolean hasCreated) {
        createSharedPreferencesUtils(ctx).putBoolean("created_shortcut", hasCreated);
    }

    public static boolean isLockOrientation(Context ctx) {
        return createSharedPreferencesUtils(ctx).getBoolean("lock_orientation", true);
    }
    
    public static void setLockOrientation(Context ctx, boolean isLock) {
        createSharedPreferencesUtils(ctx).putBoolean("lock_orientation", isLock);
    }

    /**
     * Several keys (this one, is_auto_load, sharetoweibo_load, net_value, auto_preload,
     * display_system_zoom) are only read in this class, and their defaults apply until something
     * else writes them.
     */
    public static boolean isOpenNotification(Context ctx) {
        return createSharedPreferencesUtils(ctx).getBoolean("notification_load", true);
    }

    public static boolean isAutoLoadMore(Context ctx) {
        return createSharedPreferencesUtils(ctx).getBoolean("is_auto_load", true);
    }

    /**
     * Double-checked locking: the unsynchronised check skips the lock once built, and the second
     * check stops two threads that both saw null from creating two instances. Only the Context
     * from the first call is used; later contexts are ignored.
     */
    private static SharedPreferencesUtils createSharedPreferencesUtils(Context ctx) {
        if (spUtils == null) {
            synchronized (SystemInfo.class) {
                if (spUtils == null) {
                    spUtils = new SharedPreferencesUtils(ctx, xmlName);
                }
            }
        }
        return spUtils;
    }

    public static boolean isSyncToWeibo(Context ctx) {
        return createSharedPreferencesUtils(ctx).getBoolean("sharetoweibo_load", false);
    }

    public static boolean isOnlyLoadInWIFI(Context ctx) {
        return createSharedPreferencesUtils(ctx).getBoolean("net_value", false);
    }

    public static boolean autoPreload(Context ctx) {
        return createSharedPreferencesUtils(ctx).getBoolean("auto_preload", true);
    }

    public static boolean isListStyleInRec(Context ctx) {
        return createSharedPreferencesUtils(ctx).getBoolean("is_list_style_in_rec", true);
    }

    public static void setListStyleInRec(Context ctx, Boolean show) {
        createSharedPreferencesUtils(ctx).putBoolean("is_list_style_in_rec", show);
    }

    public static boolean isFullScreenInContent(Context ctx) {
        return createSharedPreferencesUtils(ctx).getBoolean("is_full_screen_in_content", false);
    }

    public static void setFullScreenInContent(Context ctx, Boolean isFullScreen) {
        createSharedPreferencesUtils(ctx).putBoolean("is_full_screen_in_content", isFullScreen);
    }

    public static boolean displaySystemZoom(Context ctx) {
        return createSharedPreferencesUtils(ctx).getBoolean("display_system_zoom", false);
    }

    public static boolean isReadability(Context ctx) {
        return createSharedPreferencesUtils(ctx).getBoolean("readability", true);
    }

    public static void setReadability(Context ctx, Boolean readability) {
        createSharedPreferencesUtils(ctx).putBoolean("readability", readability);
    }

    /**
     * Starts at 0, outside 10..48, so the first getDefaultFontSize call always reads from
     * preferences.
     */
    private static volatile int fontSize = 0;

    public static int getDefaultFontSize(Context ctx) {
        // Any cached value outside 10..48, including the initial 0, forces a reload, so a stored
        // out-of-range value is reread on every call instead of being cached.
        if (fontSize < 10 || fontSize > 48) {
            fontSize = createSharedPreferencesUtils(ctx).getInt("default_font_size", Constants.DEFAULT_FONT_SIZE);
        }
        return fontSize;
    }

    public static void setDefaultFontSize(Context ctx, int fontSize) {
        // Clamps to 10..48 before both caching and saving: 60 becomes 48, 5 becomes 10, and 20
        // stays 20.
        Integer fontsize = fontSize;
        if (fontSize < 10) {
            fontsize = 10;
        } else if (fontSize > 48) {
            fontsize = 48;
        }
        // The cache is updated first, so the next get returns it without reading preferences.
        SystemInfo.fontSize = fontsize;
        createSharedPreferencesUtils(ctx).putInt("default_font_size", fontsize);
    }

    public static void setDefaultPageSize(Context ctx, int pageSize) {
        createSharedPreferencesUtils(ctx).putInt("default_page_size", pageSize);
    }

    public static int getDefaultPageSize(Context ctx) {
        // Unset returns 40 (the string default parsed); a stored string that fails to parse, such
        // as "abc", returns 20 instead.
        String value = createSharedPreferencesUtils(ctx).getString("default_page_size", "40");
        int i = 20;
        try {
            i = Integer.valueOf(value);
        } catch (Exception ex) {
        }
        return i;
    }

    public static int getDefaultWidgetDelay(Context ctx) {
        // Unset returns 3600000 (60*60*1000 parsed from the string default); a parse failure
        // returns 43200000 (12*60*60*1000).
        String value = createSharedPreferencesUtils(ctx).getString("default_widget_delay", 60 * 60 * 1000 + "");
        int i = 12 * 60 * 60 * 1000;
        try {
            i = Integer.valueOf(value);
        } catch (Exception ex) {
        }
        return i;
    }

    public static void setShowTutorials(Context ctx, Boolean showTutorials) {
        createSharedPreferencesUtils(ctx).putBoolean("showTutorials", showTutorials);
    }

    public static boolean showTutorials(Context ctx) {
        return createSharedPreferencesUtils(ctx).getBoolean("showTutorials", true);
    }
    
    public static void setLoadPicOnlyWIFI(Context ctx, Boolean autoLoadPic) {
        createSharedPreferencesUtils(ctx).putBoolean("load_pic_only_wifi", autoLoadPic);
    }

    public static boolean isLoadPicOnlyWIFI(Context ctx) {
        // Defaults to true, so pictures count as WIFI-only until set otherwise.
        return createSharedPreferencesUtils(ctx).getBoolean("load_pic_only_wifi", true);
    }
    
    public static void setPreloadAllow(Context ctx, Boolean preloadAllow) {
        createSharedPreferencesUtils(ctx).putBoolean("preload_allow", preloadAllow);
    }
    
    public static boolean isPreloadAllow(Context ctx) {
        return createSharedPreferencesUtils(ctx).getBoolean("preload_allow", true);
    }
    
    public static boolean isClearCacheAfterExit(Context ctx) {
        // Defaults to true until setClearCacheAfterExit stores false.
        return createSharedPreferencesUtils(ctx).getBoolean("cache_clear_after_exit", true);
    }
    
    public static void setClearCacheAfterExit(Context ctx, boolean clear) {
        createSharedPreferencesUtils(ctx).putBoolean("cache_clear_after_exit", clear);
    }
}
