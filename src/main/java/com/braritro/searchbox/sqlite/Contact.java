/*
 * Models a phone contact as a searchable item whose names are turned into pinyin, head-character
 * and T9 keys when it is created. match scores a query against those keys, the phone numbers and
 * launch statistics. One constructor builds a new contact from raw fields and derives the keys;
 * the other rebuilds a contact whose keys and launch data were computed earlier. Equality and
 * hashing use only contactId, name and numbers, while sorting uses locale-aware name comparison.
 */
package com.braritro.searchbox.sqlite;

import android.support.annotation.NonNull;

import com.braritro.searchbox.util.AppUtils;
import com.braritro.searchbox.util.PinyinUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Contact extends SearchItem implements Comparable {

    public static final String SCHEME = "contact";

    //equals
    public String contactId = "";
    public String name = "";
    public String numbers = "";

    public String namePinyin = "";
    public String nameHeadChar = "";
    public String namePinyinT9 = "";
    public String nameHeadCharT9 = "";
    public boolean isTop = false;
    public boolean isAvailable = true;

    /**
     * Defaults to "0", and the second constructor also falls back to "0" when given null.
     */
    public String sortKey = "0";

    //launch info
    public Long lastLaunchTime = 0L;
    public Integer totalLaunchTimes = 0;
    public int weight = 0;
    /**
     * Search strings recorded for this contact; match gives a bonus when the input equals one of
     * them.
     */
    public List<String> history = new ArrayList<>();


    public boolean isNew = false;

    //实例化新contact
    public Contact(String contactId, String name, String numbers, String sortKey) {
        this.contactId = contactId;
        this.name = name == null ? "" : name.trim();
        // numbers must not be null. Spaces and hyphens are removed before commas become spaces, so
        // spaces remain only as separators: "138-0000 1111,139" becomes "13800001111 139".
        this.numbers = numbers.replaceAll(" ", "").replaceAll("-", "").replace(",", " ");
        this.namePinyin = PinyinUtils.toPinyin(name).replaceAll(" ", "");
        this.nameHeadChar = PinyinUtils.toHeadChars(name).toLowerCase();
        // The T9 keys are built from the pinyin and head chars derived just above, so those two
        // lines must run first.
        this.namePinyinT9 = PinyinUtils.toT9(namePinyin);
        this.nameHeadCharT9 = PinyinUtils.toT9(nameHeadChar);
        this.sortKey = sortKey;
    }


    /**
     * Takes the keys as given. A null isTop or isAvailable becomes false and a null weight becomes
     * 0, but lastLaunchTime and totalLaunchTimes are kept even if null.
     */
    public Contact(String contactId, String name, String numbers, String namePinyin, String nameHeadChar, String namePinyinT9, String nameHeadCharT9, Long lastLaunchTime, Integer totalLaunchTimes, Boolean isTop, Boolean isAvailable, Integer weight, String history, String sortKey) {
        this.contactId = contactId;
        this.name = name;
        this.numbers = numbers;
        this.namePinyin = namePinyin;
        this.nameHeadChar = nameHeadChar;
        this.namePinyinT9 = namePinyinT9;
        this.nameHeadCharT9 = nameHeadCharT9;
        this.lastLaunchTime = lastLaunchTime;
        this.totalLaunchTimes = totalLaunchTimes;
        this.isTop = isTop == null ? false : isTop;
        this.isAvailable = isAvailable == null ? false : isAvailable;
        this.weight = weight == null ? 0 : weight;
        if (history != null) {
            // History is stored comma-joined: "ab,zs" gives ["ab", "zs"], and an empty string
            // gives one empty entry.
            String[] strings = history.split(",");
            this.history.addAll(Arrays.asList(strings));
        }
        this.sortKey = sortKey == null ? "0" : sortKey;
    }

    public int compareByName(@NonNull Contact another) {
        // Fetches a Collator for the current default locale on each call, so ordering follows that
        // locale's rules rather than raw char codes.
        return Collator.getInstance(Locale.getDefault()).compare(this.name, another.name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean match(String input, boolean isT9Input) {
        if (input == null) return false;
        if (totalLaunchTimes > 0) {
            if (history.contains(input)) {
                matchScore += SearchItem.LEVEL_MIDDLE;
            } else {
                matchScore += AppUtils.clampInt(totalLaunchTimes, 8, 0);
            }
        }
        if (weight > 0) {
            matchScore += SearchItem.LEVEL_MIDDLE;
        }
        // Plain text input is checked against the display name and pinyin keys, never the numbers.
        if (!isT9Input) { //T9 off
            if (name.startsWith(input) || namePinyin.startsWith(input) || nameHeadChar.startsWith(input)) {
                matchScore += SearchItem.LEVEL_MIDDLE;
            } else if (name.contains(input) || namePinyin.contains(input) || nameHeadChar.contains(input)) {
                matchScore += SearchItem.LEVEL_LOW;
            } else {
                return false;
            }
        } else {//T9-On
            // T9 input is checked against the digit keys and the phone numbers, not the display
            // name.
            if (namePinyinT9.startsWith(input) || nameHeadCharT9.startsWith(input) || numbers.startsWith(input)) {
                matchScore += SearchItem.LEVEL_MIDDLE;
            } else if (namePinyinT9.contains(input) || nameHeadCharT9.contains(input) || numbers.contains(input)) {
                matchScore += SearchItem.LEVEL_LOW;
            } else {
                return false;
            }
        }
        return true;
    }


    @Override
    public String getNumbers() {
        return numbers;
    }

    @Override
    public String getUri() {
        // Example: contactId "42" gives "contact:42".
        return SCHEME + ":" + contactId;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // Casts without a check, so comparing with a non-Contact throws ClassCastException.
        return compareByName((Contact) another);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Contact)) return false;

        Contact contact = (Contact) o;

        // Null-safe comparison: contactId, name and numbers must all match, and other fields are
        // ignored.
        if (contactId != null ? !contactId.equals(contact.contactId) : contact.contactId != null)
            return false;
        if (name != null ? !name.equals(contact.name) : contact.name != null) return false;
        return numbers != null ? numbers.equals(contact.numbers) : contact.numbers == null;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual 31 multiplier, so equal contacts
        // hash alike.
        int result = contactId != null ? contactId.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (numbers != null ? numbers.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Contact{" +
                "contactID='" + contactId + '\'' +
                ", name='" + name + '\'' +
                ", numbers='" + numbers + '\'' +
                ", namePinyin='" + namePinyin + '\'' +
                ", nameHeadChar='" + nameHeadChar + '\'' +
                ", namePinyinT9='" + namePinyinT9 + '\'' +
                ", nameHeadCharT9='" + nameHeadCharT9 + '\'' +
                ", isTop=" + isTop +
                ", isAvailable=" + isAvailable +
                ", lastLaunchTime=" + lastLaunchTime +
                ", totalLaunchTimes=" + totalLaunchTimes +
                ", weight=" + weight +
                ", history='" + history + '\'' +
                ", isNew=" + isNew +
                '}';
    }

}
