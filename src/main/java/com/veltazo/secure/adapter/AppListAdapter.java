/*
 * Shows a list of installed apps, each with its icon, name and an on/off switch image, on top of
 * BaseRecyclerAdapter. setData supplies the apps and a set of package names, and the adapter then
 * reads and edits that set in place. A package in the set is drawn switched off, and one outside
 * it is drawn switched on. Switch clicks, setAllChecked and each bind all work on that one shared
 * set, and every change ends in notifyDataSetChanged so the rows redraw from it. Row clicks go to
 * the OnItemClickListener and switch changes go to OnItemStatusChangeListener.
 */
package com.veltazo.secure.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltazo.lib.utils.model.AppInfo;
import com.veltazo.secure.R;
import com.veltazo.secure.adapter.base.BaseRecyclerAdapter;
import com.veltazo.secure.adapter.base.BaseRecyclerHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AppListAdapter extends BaseRecyclerAdapter {

    private List<AppInfo> appList = new ArrayList<>();
    /**
     * Holds the caller's set object itself, not a copy, so switch changes land in the caller's
     * set; membership means the switch is off.
     */
    private Set<String> selectedPackages;
    private OnItemStatusChangeListener itemStatusListener;

    public AppListAdapter(@NonNull Context context,
                          @Nullable OnItemClickListener listener) {
        super(context, listener);
    }

    /**
     * A null list keeps the current rows, but the set is still replaced and the view is still
     * refreshed.
     */
    public void setData(List<AppInfo> data, Set<String> apps) {
        this.selectedPackages = apps;
        if (data != null) {
            appList.clear();
            appList.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void setOnItemStatusChangeListener(OnItemStatusChangeListener listener) {
        this.itemStatusListener = listener;
    }

    /**
     * The flag is read in switch terms: true empties the set so every row shows on, and false adds
     * every listed package so every row shows off.
     */
    public void setAllChecked(boolean allChecked) {
        if (allChecked) {
            if (selectedPackages != null)
                selectedPackages.clear();
        } else {
            for (AppInfo info : appList) {
                selectedPackages.add(info.getPackageName());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so edits by the caller change what the adapter shows.
     */
    public List<AppInfo> getApps() {
        return appList;
    }

    /**
     * Create view holder
     */
    public AppHolder createAppHolder(ViewGroup parent, int viewType) {
        return new AppHolder(inflater.inflate(
                R.layout.view_app_list_item, parent, false));
    }

    /**
     * Bind view holder
     */
    public void bindAppHolder(final AppHolder holder, final int position) {
        final AppInfo info = (AppInfo) getItem(position);

        holder.iconView.setImageDrawable(info.getIcon());
        holder.nameView.setText(info.getAppName());

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });

        // packages contained in the set are shown with the switch off
        final boolean checked = selectedPackages != null
                && selectedPackages.contains(info.getPackageName());

        holder.switchView.setImageResource(!checked
                ? R.drawable.img_notification_switch_on
                : R.drawable.img_notification_switch_off);
        holder.switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checked was captured when the row was bound, so the full refresh below rebinds
                // every row and the next click flips from the new state. For example, a package in
                // the set (checked true) gives newChecked false, is removed, and redraws with the
                // switch on.
                boolean newChecked = !checked;
                if (!newChecked) {
                    selectedPackages.remove(info.getPackageName());
                } else {
                    selectedPackages.add(info.getPackageName());
                }

                // The listener receives true when the package was just added to the set, which
                // means the switch turned off.
                if (itemStatusListener != null)
                    itemStatusListener.onItemStatusChanged(newChecked);

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void bindItem(BaseRecyclerHolder holder, int position) {
        bindAppHolder((AppHolder) holder, position);
    }

    @Override
    public BaseRecyclerHolder inflateHolder(ViewGroup viewGroup, int position) {
        return createAppHolder(viewGroup, position);
    }

    public Object getItem(int position) {
        return appList == null ? null : appList.get(position);
    }

    @Override
    public int getDataCount() {
        return appList == null ? 0 : appList.size();
    }

    /**
     * View holder
     */
    public class AppHolder extends BaseRecyclerHolder {
        private RelativeLayout itemLayout;
        private ImageView iconView;
        private ImageView switchView;
        private TextView nameView;

        public AppHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder, so binding only has to set their content.
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.app_view_layout);
            iconView = (ImageView) itemView.findViewById(R.id.app_icon);
            nameView = (TextView) itemView.findViewById(R.id.app_name);
            switchView = (ImageView) itemView.findViewById(R.id.app_switch);
        }
    }

    /**
     * Listener for item switch status change
     */
    public interface OnItemStatusChangeListener {
        void onItemStatusChanged(boolean status);
    }
}
