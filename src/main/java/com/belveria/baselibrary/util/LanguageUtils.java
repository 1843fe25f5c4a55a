/*
 * Reads the app's current locale from its resource configuration and maps locales to and from
 * integer language codes used for storage. Locales are matched by comparing hash codes with Locale
 * constants for zh, zh_CN and zh_TW. A locale with another country, script or variant normally
 * hashes differently and is treated as English.
 */
package com.belveria.baselibrary.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageUtils {
    public static Locale getAppLanguageLocale(Context context)
    {
        Resources resources = context.getResources();//得到res的res对象
        Configuration config = resources.getConfiguration();//得到res的配置信息，比如语言，横屏竖屏等
        return config.locale;
    }

    /**
     * Checks the app's resource locale for Simplified Chinese; a Taiwan locale does not count.
     */
    public static boolean isDispalyCN(Context context)
    {
        Resources resources = context.getResources();//得到res的res对象
        Configuration config = resources.getConfiguration();//得到res的配置信息，比如语言，横屏竖屏等
        Locale locale = config.locale;
        return isDisplayCN(locale);
    }

    public static boolean isDisplayCN(Locale locale)
    {
        int hashCode = locale.hashCode();
        if(hashCode == Locale.CHINA.hashCode()
                || hashCode == Locale.CHINESE.hashCode()
                || hashCode == Locale.PRC.hashCode())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Unknown codes fall through the default label into the English case, so 0 or 99 both yield
     * Locale.ENGLISH.
     */
    public static Locale dbLanguageEnumValueToLocale(int dbLanguageEnumValue)
    {
        Locale targetLocale;
        switch (dbLanguageEnumValue)
        {
            default:
            case LANGUAGE_DB_ENGLISH:
            {
                targetLocale = Locale.ENGLISH;
            }break;
            case LANGUAGE_DB_CHINA:
            {
                targetLocale = Locale.CHINA;
            }break;
            case LANGUAGE_DB_TW:
            {
                targetLocale = Locale.TAIWAN;
            }break;
        }
        return targetLocale;
    }

    /**
     * Inverse of dbLanguageEnumValueToLocale for codes 1 to 3. CHINA and PRC hash alike and
     * TRADITIONAL_CHINESE equals TAIWAN, so both Chinese forms round-trip. A bare zh locale also
     * maps to 1.
     */
    public static int localeToDBEnumValue(Locale locale)
    {
        int dbLanguageEnumValue;
        int hashCode = locale.hashCode();
        if(hashCode == Locale.CHINA.hashCode()
                || hashCode == Locale.CHINESE.hashCode()
                || hashCode == Locale.PRC.hashCode())
        {
            dbLanguageEnumValue = LANGUAGE_DB_CHINA;
        }
        else if( hashCode == Locale.TAIWAN.hashCode()
                || hashCode == Locale.TRADITIONAL_CHINESE.hashCode())
        {
            dbLanguageEnumValue = LANGUAGE_DB_TW;
        }
        else
        {
            dbLanguageEnumValue = LANGUAGE_DB_ENGLISH;
        }
        return dbLanguageEnumValue;
    }

    public static final int LANGUAGE_DB_ENGLISH = 2;
    public static final int LANGUAGE_DB_CHINA   = 1;
    public static final int LANGUAGE_DB_TW      = 3;
}
