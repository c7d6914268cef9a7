/*
 * Shows search results in a RecyclerView and passes taps back to its owner. The adapter builds its
 * own AdapterFilter around itself. The setters put item sources into SearchFilter's static lists,
 * and filter and notifyDataChanged ask the filter to run. New results come in through
 * updateItems(List<SearchItem>), which replaces the shown list. The static AppInfo.defaultLayout
 * decides both the item view and what it shows, and the attached RecyclerView is kept so the first
 * visible position can be reported after each update.
 */
package com.braritro.searchbox.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.braritro.searchbox.R;
import com.braritro.searchbox.search.AdapterFilter;
import com.braritro.searchbox.search.SearchFilter;
import com.braritro.searchbox.sqlite.AppInfo;
import com.braritro.searchbox.sqlite.Contact;
import com.braritro.searchbox.sqlite.SearchItem;
import com.braritro.searchbox.util.PicassoManager;
import com.braritro.searchbox.util.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The search window's list: the results of its AdapterFilter, each with its icon and name, in the
 * item view of AppInfo.defaultLayout.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    /**
     * Callbacks for the list's owner; each position is the holder's adapter position, read when
     * the tap happens.
     */
    public interface OnItemActionListener {
        void launchItem(int position);

        void showItemMenu(int position, String packageName, String appName, Drawable icon);

        void onListScrolled(int firstVisiblePosition);
    }

    private final Context context;
    private final AdapterFilter filter;
    /**
     * Starts as the constructor's list itself; updateItems later swaps in a copy, so getItems
     * returns whichever list is current.
     */
    private List<SearchItem> items;
    /**
     * May stay null; every call into it is guarded.
     */
    private OnItemActionListener listener;
    /**
     * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView.
     */
    private RecyclerView recyclerView;

    public AppListAdapter(Context context, List<SearchItem> items) {
        this.context = context;
        this.items = items;
        this.filter = new AdapterFilter(this);
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public List<SearchItem> getItems() {
        return items;
    }

    public void filter(String query) {
        filter.filter(query);
    }

    /**
     * Sorts again and repeats the last query.
     */
    public void notifyDataChanged() {
        filter.refilter();
    }

    /**
     * Puts the apps into SearchFilter and sorts its app list in place by SearchItem's natural
     * order. Unlike the other setters it does not refilter, so the shown list keeps its items
     * until a later filter call.
     */
    public void setApps(List<AppInfo> apps) {
        SearchFilter.setAppItems(apps);
        Collections.sort(SearchFilter.getAppItems());
    }

    public void setContacts(List<Contact> contacts) {
        SearchFilter.setContactItems(contacts);
        filter.refilter();
    }

    public void updateItems(List<AppInfo> apps, List<Contact> contacts) {
        SearchFilter.setItems(apps, contacts);
        filter.refilter();
    }

    /**
     * Shows new results. They are copied, since an empty query publishes the shared app list itself.
     * An empty list counts as scrolled to its top.
     */
    public void updateItems(List<SearchItem> results) {
        items = new ArrayList<>(results);
        notifyDataSetChanged();
        // All three must hold before a position is reported; a GridLayoutManager passes the last
        // check too, since it extends LinearLayoutManager.
        if (listener != null && recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            listener.onListScrolled(items.isEmpty() ? 0 : ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the two vertical modes with a name get the row layout; every other mode, icon-only
        // included, gets the grid one. The mode is read when a holder is made, so holders made
        // earlier keep their layout.
        boolean row = AppInfo.defaultLayout == AppInfo.LAYOUT_VERTICAL_WITH_PACKAGE_NAME
                || AppInfo.defaultLayout == AppInfo.LAYOUT_VERTICAL_NO_PACKAGE_NAME;
        View view = LayoutInflater.from(context).inflate(row ? R.layout.item_row : R.layout.item_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final SearchItem item = items.get(position);
        holder.title.setText(item.getName());
        holder.title.setTextColor(ThemeColors.lineColor);
        holder.title.setVisibility(AppInfo.defaultLayout == AppInfo.LAYOUT_VERTICAL_ICON_ONLY ? View.GONE : View.VISIBLE);
        // A layout may have no text_numbers view, which leaves this field null.
        if (holder.numbers != null) {
            holder.numbers.setText(item.getNumbers());
            holder.numbers.setTextColor(ThemeColors.lineColor);
            // The numbers line shows only in LAYOUT_VERTICAL_WITH_PACKAGE_NAME.
            holder.numbers.setVisibility(AppInfo.defaultLayout == AppInfo.LAYOUT_VERTICAL_WITH_PACKAGE_NAME ? View.VISIBLE : View.GONE);
        }

        // The same placeholder stands while the icon loads and if the load fails.
        int placeholder = item instanceof Contact ? R.mipmap.ic_account_circle_black_24px : R.mipmap.ic_default;
        PicassoManager.getPicasso().load(item.getUri()).placeholder(placeholder).error(placeholder).into(holder.icon);

        // Listeners are set on every bind, replacing those of the holder's previous item. The
        // position is read at click time and can be RecyclerView.NO_POSITION while the list is
        // changing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.launchItem(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    // Contacts, and any other item that is not an AppInfo, pass a null package
                    // name.
                    String packageName = item instanceof AppInfo ? ((AppInfo) item).packageName : null;
                    // The icon is whatever the view shows now, which is the placeholder until the
                    // load has finished.
                    listener.showItemMenu(holder.getAdapterPosition(), packageName, item.getName(), holder.icon.getDrawable());
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView numbers;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.image_icon);
            title = (TextView) itemView.findViewById(R.id.text_title);
            numbers = (TextView) itemView.findViewById(R.id.text_numbers);
        }
    }
}
