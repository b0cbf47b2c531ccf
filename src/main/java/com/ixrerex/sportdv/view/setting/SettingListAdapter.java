package com.ixrerex.sportdv.view.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.util.GlobalParams;
import com.lanterel.api.W18DVToolApi;
import com.lanterel.api.W18Global;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings list: each row shows the setting's name and its current value. The value is read
 * from the camera each time the row is drawn, so notifyDataSetChanged after a change is enough.
 */
public class SettingListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private JSONArray items;

    public SettingListAdapter(Context context, JSONArray items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length();
    }

    /**
     * The row's JSONObject ("tag", "name", "type", "values").
     */
    @Override
    public Object getItem(int position) {
        return items.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_setting_item, parent, false);
            holder = new ViewHolder();
            holder.item_name = (TextView) convertView.findViewById(R.id.item_name);
            holder.item_value = (TextView) convertView.findViewById(R.id.item_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject obj = items.optJSONObject(position);
        holder.item_name.setText(obj == null ? "" : obj.optString("name"));
        holder.item_value.setText(obj == null ? "" : getValueText(obj));
        return convertView;
    }

    /**
     * The card row: free / total; product name and firmware version: the camera's, from getDevInfos. Type 0: the entry
     * of "values" at the camera's current index; type 1: Off/On; type 2 and an index the camera does not report
     * (negative or out of range): nothing.
     */
    private String getValueText(JSONObject obj) {
        String tag = obj.optString("tag");
        if (W18Global.W18_SET_SPEC_TAG_TFCARD.equals(tag)) {
            // The display-only card row: free of total space, as the camera last reported them.
            long total = W18DVToolApi.getDVCtrl().getTFCardSizeTotal();
            return total <= 0 ? context.getResources().getString(R.string.tfcard_notexist)
                    : GlobalParams.fileSizeLongToString(W18DVToolApi.getDVCtrl().getTFCardSizeLeft())
                    + " / " + GlobalParams.fileSizeLongToString(total);
        }
        if (W18Global.W18_SET_SPEC_TAG_PRODUCTNAME.equals(tag)) {
            return W18DVToolApi.getDevInfos().optString(W18Global.W18_DEVINFO_TAG_PRODUCTTYPE);
        }
        if (W18Global.W18_SET_SPEC_TAG_FWVER.equals(tag)) {
            return W18DVToolApi.getDevInfos().optString(W18Global.W18_DEVINFO_TAG_HARDWAREVERSION);
        }
        int type = obj.optInt("type", -1);
        if (type != W18Global.W18_TYPE_SET_LIST && type != W18Global.W18_TYPE_SET_ONOFF) {
            return "";
        }
        int index = W18DVToolApi.getDVCtrl().getSetValue(tag);
        if (type == W18Global.W18_TYPE_SET_LIST) {
            JSONArray values = obj.optJSONArray("values");
            if (values != null && index >= 0 && index < values.length()) {
                return values.optString(index);
            }
        } else if (index == 0) {
            return context.getResources().getString(R.string.value_off);
        } else if (index == 1) {
            return context.getResources().getString(R.string.value_on);
        }
        return "";
    }

    private static class ViewHolder {
        private TextView item_name;
        private TextView item_value;
    }
}
