/*
 * Supplies the drawer ListView with one freshly inflated row per DrawerItem, marking the selected
 * row with an accent-colored indicator and a highlight background. The selected position is stored
 * here through setSelectedItem, and getView reads it both to highlight a row and to replace the
 * search row with an empty layout while the by-access row is selected. After items or selection
 * change, notifyDataSetChanged must run, either directly or through updateDrawerList, before the
 * rows show it.
 */
package com.velnenor.cta.drawer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.cta.R;

import java.util.ArrayList;

/**
 * Helper class to populate the drawer items with data.
 */
public class DrawerAdapter extends BaseAdapter {

    private ArrayList<DrawerItem> mItems;

    private LayoutInflater mInflater;

    private Context mContext;

    /**
     * -1 means nothing is selected, so no row matches it in getView until a selection is stored.
     */
    private int mSelectedPosition = -1;

    private int mIndicatorColor;

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
        mItems = items;
        mInflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mContext = context;
        TypedArray taColorAccent = mContext.getTheme().obtainStyledAttributes(new int[] {
                android.R.attr.colorAccent,
                R.attr.colorAccent
        });
        // Only index 0, the platform colorAccent, is read; if the theme does not resolve it, the
        // indicator falls back to white.
        mIndicatorColor = taColorAccent.getColor(0, Color.WHITE);
        taColorAccent.recycle();

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end yields null, which selectItem treats as a click to ignore.
        if (position < mItems.size()) {
            return mItems.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).type;
    }

    public void setSelectedItem(int position) {
        // Only positions 1 and 2 are stored, the by-apps and by-access rows in the order
        // DrawerHelper builds them; any other value, such as the search row at 0, leaves the
        // previous selection in place.
        switch (position) {
            case DrawerItem.ITEM_SHOW_BY_ACCESS:
                mSelectedPosition = position;
                break;
            case DrawerItem.ITEM_SHOW_BY_APPLICATION:
                mSelectedPosition = position;
                break;
        }
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so no highlight
        // background from an earlier selection can carry over to this row.
        View menuItem = mInflater.inflate(R.layout.drawer_list_item, parent, false);
        Resources res = mContext.getResources();
        TextView text = (TextView) menuItem.findViewById(R.id.drawer_text);
        DrawerItem drawerItem = mItems.get(position);

        // While the by-access row (2) is selected, the search row is drawn as an empty layout and
        // the row inflated above is dropped.
        if (getItemViewType(position) == DrawerItem.ITEM_SEARCH
                && mSelectedPosition == DrawerItem.ITEM_SHOW_BY_ACCESS) {
            return mInflater.inflate(R.layout.drawer_list_item_empty, parent, false);
        }

        ImageView colorIndicator = (ImageView) menuItem.findViewById(R.id.color_indicator);
        if (mSelectedPosition == position) {
            colorIndicator.setBackgroundColor(mIndicatorColor);
            colorIndicator.setVisibility(View.VISIBLE);
            menuItem.setBackgroundColor(
                    res.getColor(R.color.drawer_selected_color));
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space in the row layout.
            colorIndicator.setVisibility(View.INVISIBLE);
        }
        text.setText(drawerItem.title);

        return menuItem;
    }

    public void updateDrawerList(boolean isAccessServiceOn) {
        // Makes the list re-run getView for its visible rows, re-applying the selection highlight
        // and the search-row hiding.
        notifyDataSetChanged();
    }

    /**
     * Method to update the Drawer item list
     *
     * @param items ArrayList<DrawerItem>
     */
    public void setItems(ArrayList<DrawerItem> items) {
        // Swaps the list without notifying and keeps mSelectedPosition as an index into the new
        // list; updateDrawerList must follow to redraw.
        this.mItems = items;
    }
}
