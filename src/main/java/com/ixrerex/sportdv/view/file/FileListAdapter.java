package com.ixrerex.sportdv.view.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.util.GlobalParams;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of a file screen: thumbnail, name, photo or video, size, and a check box in select mode.
 * Files are JSON objects with "name", "type" and "url", optionally "size". Thumbnails and sizes
 * that arrive later (event 52999) are kept by name through addFileExt. The selection is kept by
 * name, so it survives a new list.
 */
public class FileListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private JSONArray lstFile;
    private Map<String, JSONObject> gListFileExt = new HashMap<>();
    private Set<String> lstSelected = new HashSet<>();
    private boolean isSelectMode = false;

    public FileListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setLstFile(JSONArray lstFile) {
        this.lstFile = lstFile;
        // Names no longer listed drop out of the selection.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < getCount(); i++) {
            names.add(getName(i));
        }
        lstSelected.retainAll(names);
        notifyDataSetChanged();
    }

    public void addFileExt(String name, JSONObject ext) {
        gListFileExt.put(name, ext);
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        lstSelected.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    public void toggleSelected(int position) {
        String name = getName(position);
        if (!lstSelected.remove(name)) {
            lstSelected.add(name);
        }
        notifyDataSetChanged();
    }

    public boolean isSelected(String name) {
        return lstSelected.contains(name);
    }

    /**
     * The selected file objects in list order.
     */
    public JSONArray getSelected() {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < getCount(); i++) {
            if (lstSelected.contains(getName(i))) {
                arr.put(getItem(i));
            }
        }
        return arr;
    }

    /**
     * The listed photos in list order: the pages of the photo pager.
     */
    public JSONArray getPhotos() {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < getCount(); i++) {
            if ("photo".equals(((JSONObject) getItem(i)).optString("type"))) {
                arr.put(getItem(i));
            }
        }
        return arr;
    }

    /**
     * The file's own "size", else the size from its 52999 event; -1 when neither is known.
     */
    public long getFileSize(JSONObject obj) {
        long size = obj.optLong("size", -1);
        JSONObject ext = gListFileExt.get(obj.optString("name"));
        if (size <= 0 && ext != null) {
            size = ext.optLong("size", -1);
        }
        return size;
    }

    private String getName(int position) {
        return ((JSONObject) getItem(position)).optString("name");
    }

    @Override
    public int getCount() {
        return lstFile == null ? 0 : lstFile.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return lstFile.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_file_item, parent, false);
            holder = new ChildViewHolder();
            holder.item_thumb = (ImageView) convertView.findViewById(R.id.item_thumb);
            holder.item_name = (TextView) convertView.findViewById(R.id.item_name);
            holder.item_type = (TextView) convertView.findViewById(R.id.item_type);
            holder.item_size = (TextView) convertView.findViewById(R.id.item_size);
            holder.item_check = (CheckBox) convertView.findViewById(R.id.item_check);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        JSONObject obj = (JSONObject) getItem(position);
        String name = obj.optString("name");
        holder.item_name.setText(name);
        holder.item_type.setText(context.getResources().getString(
                "photo".equals(obj.optString("type")) ? R.string.file_type_photo : R.string.file_type_video));
        long size = getFileSize(obj);
        holder.item_size.setText(size > 0 ? GlobalParams.fileSizeLongToString(size) : "");
        holder.item_check.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
        holder.item_check.setChecked(lstSelected.contains(name));
        holder.item_check.jumpDrawablesToCurrentState();

        // The thumbnail is a local cache file named in the event's "thumburl". A null uri clears a
        // recycled row and cancels its pending load.
        JSONObject ext = gListFileExt.get(name);
        String thumb = ext == null ? "" : ext.optString("thumburl");
        ImageLoader.getInstance().displayImage("".equals(thumb) ? null : "file://" + thumb, holder.item_thumb);
        return convertView;
    }

    public static class ChildViewHolder {
        private ImageView item_thumb;
        private TextView item_name;
        private TextView item_type;
        private TextView item_size;
        private CheckBox item_check;
    }
}
