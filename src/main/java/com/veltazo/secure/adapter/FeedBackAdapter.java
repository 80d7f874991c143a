/*
 * Builds a checklist of feedback issues, where each row shows the "fb" text of a JSON object
 * beside a checkbox. The adapter keeps no checked state of its own. IssueCheckedListener tells it
 * which positions are checked when a row is bound, and it is told of each change along with the
 * row's position and text. The text colour follows the box, with one colour when checked and
 * another when not; it is set on bind and again on each change.
 */
package com.veltazo.secure.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.veltazo.secure.R;
import com.veltazo.secure.activity.IssueCheckedListener;
import com.veltazo.secure.adapter.base.BaseRecyclerAdapter;
import com.veltazo.secure.adapter.base.BaseRecyclerHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackAdapter extends BaseRecyclerAdapter {

    private JSONArray data;
    /**
     * Holds the checked state for every row. Without a listener every box binds unchecked, and
     * changes are neither reported nor recoloured.
     */
    private IssueCheckedListener checkedListener;

    public FeedBackAdapter(@NonNull Context context,
                           @Nullable OnItemClickListener listener,
                           JSONArray data) {
        super(context, listener);
        this.data = data;
    }

    public void setOnCheckedChangeListener(IssueCheckedListener listener) {
        this.checkedListener = listener;
    }

    /**
     * Create view holder
     */
    public FbHolder createFbHolder(ViewGroup parent, int viewType) {
        return new FbHolder(inflater.inflate(
                R.layout.view_fb_item, parent, false));
    }

    /**
     * Bind view holder
     */
    public void bindFbHolder(final FbHolder holder, final int position) {
        final JSONObject obj = (JSONObject) getItem(position);
        final String text = obj.optString("fb");

        holder.descView.setText(text);
        // The old listener goes before the row takes this item's reported state, so nothing is
        // reported again.
        holder.checkBox.setOnCheckedChangeListener(null);
        // The state is asked for on every bind, so a recycled row shows this position's state and
        // not that of the item it showed before.
        holder.checkBox.setChecked(checkedListener != null && checkedListener.isIssueChecked(position));
        holder.descView.setTextColor(ContextCompat.getColor(context, holder.checkBox.isChecked()
                ? R.color.color_main_content_text : R.color.color_feedback_checkbox_text));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // position and text were captured when the row was bound, so the report names the
                // item this row was bound to.
                if (checkedListener != null) {
                    checkedListener.onIssueChecked(isChecked, position, text);
                    if (isChecked) {
                        holder.descView.setTextColor(ContextCompat.getColor(
                                context, R.color.color_main_content_text));
                    } else {
                        holder.descView.setTextColor(ContextCompat.getColor(
                                context, R.color.color_feedback_checkbox_text));
                    }
                }
            }
        });
    }

    @Override
    public void bindItem(BaseRecyclerHolder holder, int position) {
        bindFbHolder((FbHolder) holder, position);
    }

    @Override
    public BaseRecyclerHolder inflateHolder(ViewGroup viewGroup, int position) {
        return createFbHolder(viewGroup, position);
    }

    @Override
    public int getDataCount() {
        return data == null ? 0 : data.length();
    }

    /**
     * JSONArray.get throws JSONException for an index with no value; the exception is printed and
     * null is returned.
     */
    public Object getItem(int position) {
        Object obj = null;
        try {
            obj = data.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * View holder
     */
    public class FbHolder extends BaseRecyclerHolder {
        private TextView descView;
        private CheckBox checkBox;

        public FbHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.fb_check_sel);
            descView = (TextView) itemView.findViewById(R.id.fb_desc);
        }
    }
}
