/*
 * Shows one section of a FAQ config as an expandable list. The constructor picks the array under
 * the given key, and each element becomes a group whose view shows its "question" text, with one
 * child under it showing the "answer" text. The view methods read their text through getGroup and
 * getChild, so an element that is not an object shows as an empty row instead of failing. The
 * array is read once and never changed afterwards.
 */
package co.mellevel.lib.fb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import co.mellevel.lib.fb.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FAQ of config "faq.json": an object of sections keyed by type ("general", "vip", "vip_user"),
 * each an array of {"question", "answer"}. A question is a group, its answer the one child. A null
 * config or a missing section lists nothing.
 */
public class ACFaqAdapter extends BaseExpandableListAdapter {
    private LayoutInflater mInflater;
    private JSONArray mItems;

    public ACFaqAdapter(Context context, String type, JSONObject json) {
        mInflater = LayoutInflater.from(context);
        // optJSONArray gives null both for a missing key and for a value that is not an array; the
        // fallback below turns either into an empty list, so getGroupCount never sees null.
        mItems = json == null ? null : json.optJSONArray(type);
        if (mItems == null) {
            mItems = new JSONArray();
        }
    }

    @Override
    public int getGroupCount() {
        return mItems.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public String getGroup(int groupPosition) {
        JSONObject item = mItems.optJSONObject(groupPosition);
        return item == null ? "" : item.optString("question");
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        JSONObject item = mItems.optJSONObject(groupPosition);
        return item == null ? "" : item.optString("answer");
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions; with exactly one child per group the child id is 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A view is inflated only when none is recycled, and the text is set on every call so a
        // reused row never keeps an old question.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_ac_faq_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_faq_question)).setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_ac_faq_child, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_faq_answer)).setText(getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows do not react to taps; only the question rows expand and collapse.
        return false;
    }
}
