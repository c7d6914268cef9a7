/*
 * Runs the shared search, keeps the latest result list and pushes it to the widget records, so
 * findItem can resolve a row key against what was last published.
 */
package com.braritro.searchbox.search;

import android.content.Context;

import com.braritro.searchbox.sqlite.SearchItem;
import com.braritro.searchbox.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ItemFilter extends SearchFilter {
    List<SearchItem> items = new ArrayList<>();
    Context context;

    public ItemFilter(Context context) {
        this.context = context;
    }

    /**
     * Returns the first result whose URI equals the key, or null when none does or nothing has
     * been published yet.
     */
    public SearchItem findItem(String searchRowId) {
        for (SearchItem item : items) {
            if (item.getUri().equals(searchRowId)) {
                return item;
            }
        }
        return null;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        items = (List<SearchItem>) results.values;
        AppUtils.updateWidgetRecords(items, context);
    }


}
