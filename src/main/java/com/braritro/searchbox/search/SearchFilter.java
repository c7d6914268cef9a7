/*
 * Matches a typed query against two process-wide lists, installed apps and contacts, which
 * setItems, setAppItems and setContactItems replace wholesale. The first word selects candidates
 * and ranks them by match score, with app hits ahead of contact hits. Every further word must also
 * match, or the item is dropped. Android's Filter runs performFiltering off the main thread and
 * then calls publishResults, which each subclass implements to deliver the list. filterSorted and
 * refilter first sort both lists by their natural order, and refilter reuses the last query.
 */
package com.braritro.searchbox.search;

import android.text.TextUtils;
import android.widget.Filter;

import com.braritro.searchbox.sqlite.AppInfo;
import com.braritro.searchbox.sqlite.Contact;
import com.braritro.searchbox.sqlite.SearchItem;
import com.braritro.searchbox.ui.MainActivity;
import com.braritro.searchbox.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class SearchFilter extends Filter  {
    /**
     * Static, so every filter instance searches the same lists; readers and writers lock the list
     * object itself.
     */
    private final static List<AppInfo> appItems = Collections.synchronizedList(new ArrayList<AppInfo>());
    private final static List<Contact> contactItems = Collections.synchronizedList(new ArrayList<Contact>());

    /**
     * Set on each filtering pass so refilter can repeat it; it starts empty, which gives the
     * all-apps result.
     */
    private CharSequence lastQuery = "";

    public static List<AppInfo> getAppItems() {
        return appItems;
    }

    public static void setAppItems(List<AppInfo> newItems) {
        // Held across both steps, so a search never reads the list half refilled.
        synchronized (appItems) {
            appItems.clear();
            appItems.addAll(newItems);
        }
    }

    public static void setItems(List<AppInfo> newAppItems, List<Contact> newContactItems) {
        setAppItems(newAppItems);
        setContactItems(newContactItems);
    }


    public static void setContactItems(List<Contact> contactItems) {
        synchronized (SearchFilter.contactItems) {
            SearchFilter.contactItems.clear();
            SearchFilter.contactItems.addAll(contactItems);
        }
    }

    public void filterSorted(String query) {
        Collections.sort(appItems);
        Collections.sort(contactItems);
        filter(query);
    }

    public void refilter() {
        Collections.sort(appItems);
        Collections.sort(contactItems);
        filter(lastQuery);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        long startTime = System.currentTimeMillis();
        List<SearchItem> values = new ArrayList<>();
        FilterResults result = new FilterResults();
        lastQuery = constraint;
        if (constraint != null && TextUtils.getTrimmedLength(constraint) > 0) {
            String rawQuery = constraint.toString().toLowerCase();
            List<String> queryData = Arrays.asList(rawQuery.split(" "));
            String query = queryData.get(0);

            // isNum looks at the whole lowered query, so "0123" counts as numeric while "12 ab"
            // does not.
            boolean isNum = rawQuery.matches("\\d+");
            boolean startsWithZero = query.startsWith("0");

            // find app name
            if (startsWithZero) {
                // A leading zero steers the search to contacts only: apps are skipped, and the
                // rest of the word ("0ann" becomes "ann") is matched against contacts.
                query = query.substring(1);
            } else {
                // The shared list is edited on the main thread, so it is held while it is read.
                synchronized (appItems) {
                    for (AppInfo x : appItems) {
                        // Reset to zero before match runs, so the ranking below sees only this
                        // pass's value.
                        x.matchScore = 0;
                        boolean doesItemMatch = x.match(query, isNum);
                        if (doesItemMatch) values.add(x);
                    }
                }
                Collections.sort(values, new Comparator<SearchItem>() {
                    @Override
                    public int compare(SearchItem x, SearchItem y) {
                        return compareItems(x, y);
                    }
                    public int compareItems(SearchItem o, SearchItem other) {
                        // The negated difference puts the highest matchScore first; equal scores
                        // keep their order because Collections.sort is stable.
                        return -(o.matchScore - other.matchScore);
                    }
                });
            }

            // find contact name
            if (!MainActivity.zeroContactEnabled || startsWithZero) {
                // Reached when the zero-prefix mode is off, or when it is on and the query begins
                // with "0". Contact hits are ranked on their own and appended after the app hits.
                List<SearchItem> contactResults = new ArrayList<>();
                synchronized (contactItems) {
                    for (Contact x : contactItems) {
                        x.matchScore = 0;
                        boolean doesItemMatch = x.match(query, isNum);
                        if (doesItemMatch) {
                            contactResults.add(x);
                        }
                    }
                }
                Collections.sort(contactResults, new Comparator<SearchItem>() {
                    @Override
                    public int compare(SearchItem x, SearchItem y) {
                        return compareItems(x, y);
                    }
                    public int compareItems(SearchItem o, SearchItem other) {
                        return -(o.matchScore - other.matchScore);
                    }
                });
                values.addAll(contactResults);
            }


            // filter results
            if (queryData.size() >= 2) {
                // Each extra word is checked with isNum false. After a removal, i steps back so
                // the item shifted into slot i is not skipped. For "mail work", hits for "mail"
                // that do not also match "work" are removed.
                for (int j = 1; j < queryData.size(); j++) {
                    for (int i = 0; i < values.size(); i++) {
                        boolean doesContain = values.get(i).match(queryData.get(j), false);

                        if (!doesContain) {
                            values.remove(i);
                            i--;
                        }
                    }
                }
            }


            AppUtils.logDebug(String.format("filter text:  %s cost %d ms, the result.size is %d",
                    lastQuery, System.currentTimeMillis()-startTime, values.size()));
            result.values = values;
            result.count = values.size();
            return result;

        }

        // A blank or null query returns the shared app list object itself, without contacts,
        // rather than a copy.
        result.values = appItems;
        result.count = appItems.size();

        return result;
    }


}
