/*
 * Runs the shared app and contact search and hands each published result list to the bound adapter
 * through updateItems.
 */
package com.braritro.searchbox.search;

import com.braritro.searchbox.adapter.AppListAdapter;

import java.util.List;

public class AdapterFilter extends SearchFilter {
    private AppListAdapter adapter;

    public AdapterFilter(AppListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.updateItems((List) results.values);
    }


}
