/*
 * Supplies the rows of SpecialAppsConfigActivity's list for one package: a shortcut row, an enable
 * switch, and, for the gameenhancer package only, a warning row. Each row's kind is decided from
 * its title text, and each kind inflates its own layout and caches its views in a holder stored as
 * the view tag. The switch shows checkAppEnabled at bind time and writes user changes straight
 * back through setAppEnabled, so notifyDataSetChanged is how the activity brings it back in sync.
 * The context must be a SpecialAppsConfigActivity, because the constructor casts it to read the
 * label.
 */
package com.velnenor.cta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.cta.util.Utils;

import java.util.ArrayList;

public class SpecialAppsConfigAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
    /**
     * Use for log label.
     */
    private static final String LOG_TAG = SpecialAppsConfigAdapter.class.getSimpleName();


    /**
     * Three status from top to bottom.
     */
    public static final int TYPE_CLICK = 0;

    /**
     * Row type for the enable switch.
     */
    public static final int TYPE_SWITCH = 1;

    /**
     * Row type for any title other than the two known ones; getItemViewType falls back to it.
     */
    public static final int TYPE_WARNING = 2;

    /**
     * The variable used to record the data displayed.
     */
    protected ArrayList<String> mListMenu = new ArrayList<>();

    /**
     * Constructor parameters, mainly on the adaptive parent control (This), or for when
     * assignment control necessary parameters.
     */
    protected Context mContext;

    /**
     * Inflater for the item layouts.
     */
    protected LayoutInflater mInflater;

    /**
     * Builds the menu items for the app.
     *
     * @param context
     *            The owning SpecialAppsConfigActivity.
     * @param packageName
     *            Package name of the configured app.
     */
    public SpecialAppsConfigAdapter(Context context, String packageName) {
        // The order of the additions fixes the positions: index 0 is the shortcut row, 1 is the
        // switch, and 2 is the warning, present only for the gameenhancer package. getListMenu
        // exposes this same list to onItemClick.
        mPackageName = packageName;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListMenu.add(mContext.getResources().getString(R.string.create_shortcut));
        mListMenu.add(mContext.getResources().getString(R.string.stop_app_function));
        if ("com.velnenor.gameenhancer".equals(packageName)) {
            mListMenu.add("Warning");
        }
        // The switch subtitle is formatted once, here, from the activity's label; the cast throws
        // for any context that is not a SpecialAppsConfigActivity.
        mItemDescStr = String.format(
                mContext.getResources().getString(R.string.use_feature_subtitle_str),
                ((SpecialAppsConfigActivity) mContext).getLabelName());
    }

    /**
     * @return The menu items.
     */
    public ArrayList<String> getListMenu() {
        return mListMenu;
    }

    /**
     * Determine menu length.
     *
     * @return number of menu items.
     */
    @Override
    public int getCount() {
        return mListMenu.size();
    }

    /**
     * Get item by method.
     *
     * @param position
     *            Position.
     * @return Get item.
     */
    @Override
    public Object getItem(int position) {
        return mListMenu.get(position);
    }

    /**
     * Return multiple items.
     *
     * @param position
     *            now is the position of the internal item.
     * @return Now is the type of internal item.
     */
    @Override
    public int getItemViewType(int position) {
        // Titles are compared with the current resource strings, so the literal Warning entry, or
        // any other text, falls through to TYPE_WARNING.
        String title = mListMenu.get(position);
        if (title.equals(mContext.getResources().getString(R.string.create_shortcut))) {
            return TYPE_CLICK;
        } else if (title.equals(mContext.getResources().getString(R.string.stop_app_function))) {
            return TYPE_SWITCH;
        } else {
            return TYPE_WARNING;
        }
    }

    /**
     * Return to constitute a list of several different types of project.
     *
     * @return types of item.
     */
    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct types returned by getItemViewType, so the ListView
        // only hands back a convertView inflated for the same type and the getTag casts in getView
        // hold.
        return 3;
    }

    /**
     * Determine menu order representing.
     *
     * @param position
     *            Menu order tags.
     * @return the order of the menu.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Show menu and click operate.
     *
     * @param position
     *            is the position of an item.
     * @param convertView
     *            You can replace the external view.
     * @param parent
     *            collections view items belong to a
     * @return the view of the item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String title = mListMenu.get(position);
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_CLICK:
                ViewHolderText viewHolderText = null;
                if (convertView == null) {
                    // The holder is built and the views are looked up only for a freshly inflated
                    // view; recycled views reuse the holder from their tag.
                    convertView = mInflater.inflate(R.layout.app_setting_items2, null);
                    viewHolderText = new ViewHolderText();
                    viewHolderText.mCreateShortcut = (TextView) convertView
                            .findViewById(R.id.create_shortcut);
                    convertView.setTag(viewHolderText);
                } else {
                    viewHolderText = (ViewHolderText) convertView.getTag();
                }
                viewHolderText.mCreateShortcut.setText(title);
                break;
            case TYPE_SWITCH:
                ViewHolderSwitch viewHolderSwitch = null;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.app_setting_items1, null);
                    viewHolderSwitch = new ViewHolderSwitch();
                    viewHolderSwitch.mStopFunText = (TextView) convertView
                            .findViewById(R.id.item_title);
                    viewHolderSwitch.mStopFunSwitch = (Switch) convertView
                            .findViewById(R.id.stop_function_switch);
                    viewHolderSwitch.mItemDescription = (TextView) convertView
                            .findViewById(R.id.item_description);
                    convertView.setTag(viewHolderSwitch);
                } else {
                    viewHolderSwitch = (ViewHolderSwitch) convertView.getTag();
                }
                // The position is stored on the switch on every bind, because a recycled view can
                // end up at a different position.
                viewHolderSwitch.mStopFunSwitch.setTag(position);
                viewHolderSwitch.mStopFunText.setText(title);
                viewHolderSwitch.mItemDescription.setText(mItemDescStr);
                // The checked state is read live from the package manager on each bind rather than
                // kept here, which is why a list refresh resyncs it with the system.
                viewHolderSwitch.mStopFunSwitch.setChecked(SpecialAppsConfigActivity
                        .checkAppEnabled(mContext, mPackageName));
                viewHolderSwitch.mStopFunSwitch.setOnCheckedChangeListener(this);
                break;
            case TYPE_WARNING:
                ViewHolderInfo viewHolderInfo = null;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.app_setting_items3, null);
                    viewHolderInfo = new ViewHolderInfo();
                    viewHolderInfo.mDescription = (TextView) convertView.findViewById(R.id.description);
                    convertView.setTag(viewHolderInfo);
                    // The warning row is not clickable.
                    convertView.setClickable(false);
                    convertView.setEnabled(false);
                } else {
                    viewHolderInfo = (ViewHolderInfo) convertView.getTag();
                }
                // The warning text is chosen by package name; for any other package the view keeps
                // whatever text the layout or a recycled view already held.
                if ("com.velnenor.gameenhancer".equals(mPackageName)) {
                    viewHolderInfo.mDescription.setText(mContext.getResources().getString(
                            R.string.game_enhancer_disable_warning));
                } else if ("com.fm.safe.sony".equals(mPackageName)) {
                    viewHolderInfo.mDescription.setText(mContext.getResources().getString(
                            R.string.security_center_disable_warning));
                } else if ("com.fm.voiceassistant.sony".equals(mPackageName)) {
                    viewHolderInfo.mDescription.setText(mContext.getResources().getString(
                            R.string.aicy_voice_disable_warning));
                }
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * The package that every row and the switch act on; set once in the constructor.
     */
    private String mPackageName;

    /**
     * Subtitle for the switch row, built once in the constructor.
     */
    private String mItemDescStr;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Utils.Log.d(LOG_TAG, "onCheckedChanged pos=" + isChecked + ", " + mPackageName);
        // A checked switch enables the package and an unchecked one disables it, subject to the
        // gameenhancer exception inside setAppEnabled.
        SpecialAppsConfigActivity.setAppEnabled(mContext, mPackageName, isChecked);
    }

    /**
     * Holders cache findViewById results for each inflated view, with one class per row type.
     */
    static class ViewHolderText {
        TextView mCreateShortcut;
    }

    static class ViewHolderSwitch {
        Switch mStopFunSwitch;

        TextView mStopFunText;

        TextView mItemDescription;
    }

    static class ViewHolderInfo {
        TextView mDescription;

        ImageView mIcon;
    }
}
