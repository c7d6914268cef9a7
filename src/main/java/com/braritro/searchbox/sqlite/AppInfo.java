/*
 * Represents one installed app as a searchable item. It is built either from a live PackageInfo
 * plus label or from a stored database row, matched against typed keywords, and ordered for
 * display. The first constructor derives pinyin, initials and their T9 digit forms from the label,
 * and match tests these with letter or digit keywords while adding to the inherited matchScore.
 * Ordering reads the static sortOrder shared by every instance, so it must be set before a sort.
 * The row constructor raises the static maxRank as weights are loaded.
 */
package com.braritro.searchbox.sqlite;

import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;

import com.braritro.searchbox.util.AppUtils;
import com.braritro.searchbox.util.PinyinUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Comparable is raw, so compareTo casts its argument to AppInfo; comparing with any other type
 * throws ClassCastException.
 */
public class AppInfo extends SearchItem implements Comparable {

    public static final String SCHEME = "package";

    public static final int ORDER_BY_APP_NAME = 0;

    public static final int ORDER_BY_FIRST_INSTALL_TIME = 1;

    public static final int ORDER_BY_LAST_UPDATE_TIME = 2;

    public static final int ORDER_BY_LAST_LAUNCH_TIME = 3;

    public static final int ORDER_BY_TOTAL_LAUNCH_TIMES = 4;

    public static final int ORDER_BY_FIRST_INSTALL_TIME_DES = 5;

    public static final int ORDER_BY_SMART_ORDER = 6;

//===============layout type================

    public static final int LAYOUT_GRID_NO_PACKAGE_NAME = 3;

    public static final int LAYOUT_VERTICAL_WITH_PACKAGE_NAME = 2;

    public static final int LAYOUT_VERTICAL_NO_PACKAGE_NAME = 4;

    public static final int LAYOUT_VERTICAL_ICON_ONLY = 5;

//=================================================

    public static int sortOrder = ORDER_BY_SMART_ORDER;

    public static int defaultLayout = LAYOUT_GRID_NO_PACKAGE_NAME;

    /**
     * Highest weight seen by the database constructor. It is only ever raised.
     */
    public static int maxRank = 0;

    public Long appId;                // _id

    public String packageName;      // PACKAGE_NAME

    public String appName;        // APP_NAME

    public String appNamePinYin;  // APP_NAME_PIN_YIN

    public String appNameHeadChar; // APP_NAME_HEAD_CHAR

    public String appNameT9;    // APP_NAME_T9

    public String appNameT9HearChar; // APP_NAME_T9_HEAR_CHAR

    public String versionName; // VERSION_NAME

    public Integer versionCode = 0;// VERSION_CODE

    public Long firstInstallTime = 0l; // FIRST_INSTALL_TIME

    public Long lastUpdateTime = 0l; //LAST_UPDATE_TIME

    public Long lastLaunchTime = 0l;    // LAST_LAUNCH_TIME

    public Integer totalLaunchTimes = 0; // TOTAL_LAUNCH_TIMES

    /**
     * Neither constructor sets this; only the smart order reads it, where it places top items
     * ahead of all others.
     */
    public boolean isTop = false;

    /**
     * A positive value adds LEVEL_MIDDLE in match, and under smart order a higher weight sorts
     * earlier.
     */
    public int weight = 0;

    public boolean isAvailable = true;

    /**
     * Keywords that earn a LEVEL_MIDDLE bonus in match when one equals an entry exactly.
     */
    public List<String> history = new ArrayList<>();

    public Boolean canBeLaunch = true;


    /**
     * appName is stored trimmed and with non-breaking spaces removed, while pinyin and initials
     * are computed from the argument as passed. The T9 forms come from the space-free pinyin and
     * the lowercased initials. appId is the package name's 32-bit hash widened to long, so it may
     * be negative and two package names can share an id. Launch counters start at zero.
     */
    public AppInfo(PackageInfo packageInfo, String appName, Boolean canBeLaunch) {
        this.appName = appName == null ? "" : appName.trim().replaceAll("\u00a0", "");
        this.packageName = packageInfo.packageName == null ? "" : packageInfo.packageName;
        this.versionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
        this.versionCode = packageInfo.versionCode;
        this.firstInstallTime = packageInfo.firstInstallTime;
        this.lastUpdateTime = packageInfo.lastUpdateTime;
        this.lastLaunchTime = 0l;
        this.totalLaunchTimes = 0;
        this.appNamePinYin = PinyinUtils.toPinyin(appName).replaceAll(" ", "");
        this.appNameHeadChar = PinyinUtils.toHeadChars(appName).toLowerCase();
        this.appNameT9 = PinyinUtils.toT9(this.appNamePinYin);
        this.appNameT9HearChar = PinyinUtils.toT9(this.appNameHeadChar);
        this.canBeLaunch = canBeLaunch;
        this.appId = (long) this.packageName.hashCode();
        this.isAvailable = true;
    }

    /**
     * Rebuilds an item from a stored row. Null canBeLaunch and isAvailable default to true and a
     * null weight to 0; other boxed values are kept as given, nulls included.
     */
    public AppInfo(Long appId, String packageName, String appName, String appNamePinYin, String appNameHeadChar,
                   String appNameT9, String appNameT9HearChar, String versionName, Integer versionCode, Long firstInstallTime, Long lastUpdateTime,
                   Long lastLaunchTime, Integer totalLaunchTimes, Boolean canBeLaunch, Integer weight, Boolean isAvailable, String history) {
        this.appId = appId;
        this.packageName = packageName;
        this.appName = appName;
        this.appNamePinYin = appNamePinYin;
        this.appNameHeadChar = appNameHeadChar;
        this.appNameT9 = appNameT9;
        this.appNameT9HearChar = appNameT9HearChar;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.firstInstallTime = firstInstallTime;
        this.lastUpdateTime = lastUpdateTime;
        this.lastLaunchTime = lastLaunchTime;
        this.totalLaunchTimes = totalLaunchTimes;
        this.canBeLaunch = canBeLaunch == null ? true : canBeLaunch.booleanValue();
        this.weight = weight == null ? 0 : weight.intValue();
        this.isAvailable = isAvailable == null ? true : isAvailable.booleanValue();

        // A history of "qq,wx" becomes ["qq", "wx"]; an empty string yields one empty entry, and
        // null leaves the list empty.
        if (history != null) {
            this.history.addAll(Arrays.asList(history.split(",")));
        }

        if(this.weight > maxRank){
            maxRank = this.weight;
        }

    }

    @Override
    public String getName() {
        return this.appName;
    }

    @Override
    public boolean match(String keyword, boolean isNumbers) {
        if (keyword == null) return false;

        // Usage bonuses are added before the keyword test, so they stay in matchScore even when
        // the method then returns false. The launch-count bonus comes from AppUtils.clampInt with
        // 8 and 0.
        if (totalLaunchTimes > 0) {
            this.matchScore = history.contains(keyword) ? this.matchScore + LEVEL_MIDDLE :
                    this.matchScore + AppUtils.clampInt(totalLaunchTimes, 8, 0);
        }
        if (weight > 0) {
            this.matchScore = this.matchScore + LEVEL_MIDDLE;
        }
        if (!isNumbers) {
            // A prefix hit earns LEVEL_MIDDLE and a substring hit earns LEVEL_LOW. Example: with
            // initials "wx", keyword "w" is a prefix, while a keyword found only inside the
            // package name is a substring hit.
            if (this.appName.startsWith(keyword) || this.appNamePinYin.startsWith(keyword) || this.appNameHeadChar.startsWith(keyword)) {
                this.matchScore += LEVEL_MIDDLE;
            } else if (this.appName.contains(keyword) || this.appNamePinYin.contains(keyword) || this.packageName.contains(keyword)
                    || this.appNameHeadChar.contains(keyword)) {
                this.matchScore += LEVEL_LOW;
            } else {
                return false;
            }
        } else {
            if (this.appNameT9.startsWith(keyword) || this.appNameT9HearChar.startsWith(keyword)) {
                this.matchScore += LEVEL_MIDDLE;
            } else if (this.appNameT9.contains(keyword) || this.appNameT9HearChar.contains(keyword)) {
                this.matchScore += LEVEL_LOW;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getNumbers() {
        return this.packageName;
    }

    @Override
    public String getUri() {
        return SCHEME + ":" + this.packageName;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        return compareBySortOrder((AppInfo) another);
    }

    /**
     * Each case returns a negative value when this item should come first. Ties on a time or count
     * fall back to a Collator comparison of names in the default locale.
     */
    public int compareBySortOrder(@NonNull AppInfo a) {
        switch (sortOrder) {
            case ORDER_BY_APP_NAME:
                return Collator.getInstance(Locale.getDefault()).compare(this.appName, a.appName);
            // The later install sorts first: times 200 and 100 give diff 100, so this returns -1.
            case ORDER_BY_FIRST_INSTALL_TIME:
                long diff;
                diff = this.firstInstallTime - a.firstInstallTime;
                if (diff > 0) {
                    return -1;
                } else if (diff < 0) {
                    return 1;
                } else {
                    return Collator.getInstance(Locale.getDefault()).compare(this.appName, a.appName);
                }
            case ORDER_BY_LAST_UPDATE_TIME:
                diff = this.lastUpdateTime - a.lastUpdateTime;
                if (diff > 0) {
                    return -1;
                } else if (diff < 0) {
                    return 1;
                } else {
                    return Collator.getInstance(Locale.getDefault()).compare(this.appName, a.appName);
                }
            // The reverse of ORDER_BY_FIRST_INSTALL_TIME: the earlier install sorts first.
            case ORDER_BY_FIRST_INSTALL_TIME_DES:
                diff = this.firstInstallTime - a.firstInstallTime;
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                } else {
                    return Collator.getInstance(Locale.getDefault()).compare(this.appName, a.appName);
                }
            case ORDER_BY_TOTAL_LAUNCH_TIMES:
                // More launches first; equal counts fall back to locale name order.
                if (!this.totalLaunchTimes.equals(a.totalLaunchTimes)) {
                    return a.totalLaunchTimes > this.totalLaunchTimes ? 1 : -1;
                }
                return Collator.getInstance(Locale.getDefault()).compare(this.appName, a.appName);
            case ORDER_BY_LAST_LAUNCH_TIME:
                return compareByLastLaunchTime(a);
            // Ranks top items first, then higher weight, then most recent launch, then name.
            case ORDER_BY_SMART_ORDER:
                // Of two top items the later install goes first; equal install times go by name.
                if (this.isTop && a.isTop) {
                    if (!this.firstInstallTime.equals(a.firstInstallTime)) {
                        return this.firstInstallTime > a.firstInstallTime ? -1 : 1;
                    }
                    return Collator.getInstance(Locale.getDefault()).compare(this.appName, a.appName);
                }
                if (a.isTop || this.isTop) {
                    return a.isTop ? 1 : -1;
                }
                if (this.weight != a.weight) {
                    // Weights 5 and 2 give -(5-2) = -3, so the heavier item comes first.
                    return -(this.weight - a.weight);
                }
                return compareByLastLaunchTime(a);
            // Any unlisted sortOrder value sorts by most recent launch, the same as
            // ORDER_BY_LAST_LAUNCH_TIME.
            default:
                diff = this.lastLaunchTime - a.lastLaunchTime;
                if (diff > 0) {
                    return -1;
                } else if (diff < 0) {
                    return 1;
                } else {
                    return Collator.getInstance(Locale.getDefault()).compare(this.appName, a.appName);
                }
        }
    }

    /**
     * The most recently launched item comes first. An item whose lastLaunchTime is 0 sorts after
     * any with a positive time, and ties go by name.
     */
    private int compareByLastLaunchTime(@NonNull AppInfo a) {
        long diff;
        diff = this.lastLaunchTime - a.lastLaunchTime;
        if (diff > 0) {
            return -1;
        } else if (diff < 0) {
            return 1;
        } else {
            return Collator.getInstance(Locale.getDefault()).compare(this.appName, a.appName);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppInfo)) return false;

        AppInfo appInfo = (AppInfo) o;

        if (appId != null ? !appId.equals(appInfo.appId) : appInfo.appId != null) return false;
        if (!appName.equals(appInfo.appName)) return false;
        if (versionCode != null ? !versionCode.equals(appInfo.versionCode) : appInfo.versionCode != null)
            return false;
        return lastUpdateTime != null ? lastUpdateTime.equals(appInfo.lastUpdateTime) : appInfo.lastUpdateTime == null;

    }

    @Override
    public int hashCode() {
        int result = appId != null ? appId.hashCode() : 0;
        result = 31 * result + appName.hashCode();
        result = 31 * result + (versionCode != null ? versionCode.hashCode() : 0);
        result = 31 * result + (lastUpdateTime != null ? lastUpdateTime.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AppInfo{" +
                "id=" + appId +
                ", packageName='" + packageName + '\'' +
                ", appName='" + appName + '\'' +
                ", appNamePinYin='" + appNamePinYin + '\'' +
                ", appNameHeadChar='" + appNameHeadChar + '\'' +
                ", appNameT9='" + appNameT9 + '\'' +
                ", appNameT9HearChar='" + appNameT9HearChar + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", firstInstallTime=" + firstInstallTime +
                ", lastUpdateTime=" + lastUpdateTime +
                ", lastLaunchTime=" + lastLaunchTime +
                ", totalLaunchTimes=" + totalLaunchTimes +
                ", isAvailable=" + canBeLaunch +
                '}';
    }
}
