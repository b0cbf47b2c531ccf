/*
 * Backs a download list with one row per entry of a JSON array, where each entry's "name" is the
 * key for every other lookup. For each row, getView looks up the size in a name-keyed map and
 * picks one status. Success, failure and cancel are checked first, then the file currently
 * downloading, and otherwise the row is waiting. Callers push progress, speed, the current name
 * and outcomes through setters, and each setter redraws the list. Cancel taps add the row's name
 * to a list that getLstCancel hands back.
 */
package com.ixrerex.sportdv.view.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.util.GLog;
import com.ixrerex.sportdv.util.GlobalParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter also acts as the click listener for every row's cancel button, so onClick finds the
 * row through the position stored in the button's tag.
 */
public class DownloadListAdapter extends BaseAdapter implements View.OnClickListener {

    private final String TAG = "DownloadListAdapter";

    private Context context;
    private LayoutInflater inflater;
    private JSONArray lstParams;   // 下载文件列表

    /**
     * getView reads this map for any non-empty list without a null check, so it is expected to be
     * set before rows are drawn.
     */
    private Map<String, JSONObject> gListFileExt;   // 以name: value(JSONObject)格式保存每个文件的信息
    /**
     * The gTmp fields are scratch values overwritten on every getView call; they carry no state
     * from one row to the next.
     */
    private JSONObject gTmpObjExt;         // 文件详情信息
    private String gTmpName;               // 临时文件名
    private long gTmpSize;                 // 临时文件大小
    private String gTmpsizeStr;            // 临时字符串,存放下载速度
    private float gTmpresult;              // 下载速度
    private JSONObject gTmpObj;            // 临时下载文件对象

    private String downloadedName;         // 当前下载文件的名字
    private float downloadedProgress;      // 当前文件的下载进度
    private float downloadedSpeed;         // 当前文件的下载速度

    /**
     * These lists are matched by name with contains, so adding a name twice changes nothing on
     * screen.
     */
    private List<String> lstSucc;          // 下载成功文件
    private List<String> lstFail;          // 下载失败文件
    private List<String> lstCancel;        // 下载取消文件

    private ChildViewHolder childHolder;

    public void setgListFileExt(Map<String, JSONObject> gListFileExt) {    // 设置公有的文件信息列表值
        this.gListFileExt = gListFileExt;
        this.notifyDataSetChanged();    // 通知Adapter数据已改变
    }

    public void addListSucc(String name) {    // 添加一个下载成功的文件
        lstSucc.add(name);
        this.notifyDataSetChanged();
    }

    public void addListFail(String name) {    // 添加一个下载失败的文件
        lstFail.add(name);
        this.notifyDataSetChanged();
    }

    public void setLstParams(JSONArray lstParams) {    // 设置要下载文件的列表
        this.lstParams = lstParams;
        this.notifyDataSetChanged();
    }

    public DownloadListAdapter(Context context, JSONArray lstParams) {

        this.context = context;
        this.lstParams = lstParams;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lstSucc = new ArrayList<String>();
        lstFail = new ArrayList<String>();
        lstCancel = new ArrayList<String>();
    }

    /**
     * A null array counts as an empty list, so the list shows no rows until setLstParams supplies
     * one.
     */
    public int getCount() {
        if (lstParams == null) {
            return 0;
        } else {
            return lstParams.length();
        }
    }

    public Object getItem(int position) {
        if (lstParams == null) {
            return null;
        } else {
            try {
                return lstParams.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public void setDownloadedName(String downloaded) {    // 设置当前下载的文件的名字
        this.downloadedName = downloaded;
        this.notifyDataSetChanged();
    }

    public void setDownloadedProgress(float progress) {     // 设置当前下载文件的进度
        this.downloadedProgress = progress;
        this.notifyDataSetChanged();
    }

    public void setDownloadedSpeed(float speed) {    // 设置当前下载文件的实时速度
        this.downloadedSpeed = speed;
        this.notifyDataSetChanged();
    }

    /**
     * Each row gets its file name, size, status text, progress and cancel-button visibility from
     * the shared name-keyed state.
     */
    public View getView(int position, View convertView, ViewGroup parent) {    // 每个文件对象的显示内容

        childHolder = null;
        // A new row is inflated and its views are cached in a holder on the tag; recycled rows
        // reuse that holder and skip the findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_downloadlist_item, null);
            childHolder = new ChildViewHolder();
            childHolder.item_file_name = (TextView) convertView.findViewById(R.id.item_file_name);                  // 要下载的文件的名字
            childHolder.item_file_size = (TextView) convertView.findViewById(R.id.item_file_size);                  // 要下载的文件的大小
            childHolder.item_status = (TextView) convertView.findViewById(R.id.item_status);                         // 下载状态
            childHolder.item_progress = (ProgressBar) convertView.findViewById(R.id.item_progress);                  // 下载进度
            childHolder.item_cancel = (Button) convertView.findViewById(R.id.item_cancel);                          // 取消下载
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildViewHolder) convertView.getTag();
        }

        if (lstParams != null && lstParams.length() > 0) {
            try {
                gTmpObj = lstParams.getJSONObject(position);    // 获取该下载文件对象
                gTmpName = gTmpObj.getString("name");                         // 获取该下载文件名字
                childHolder.item_file_name.setText(gTmpName);               // 设置文件名字
                // 获取文件相关信息; a recycled row shows no size until one is found
                childHolder.item_file_size.setText("");
                gTmpObjExt = gListFileExt.get(gTmpName);
                if(gTmpObjExt != null){
                    gTmpSize = gTmpObjExt.getLong("size");
                    childHolder.item_file_size.setText(GlobalParams.fileSizeLongToString(gTmpSize));      // 如果gTmpObjExt不为null,设置文件大小
                }else if(gTmpName.contains(").")){
                     String baseName = gTmpName.substring(0,gTmpName.lastIndexOf("("))+gTmpName.substring(gTmpName.lastIndexOf("."));
                     gTmpObjExt = gListFileExt.get(baseName);
                     if(gTmpObjExt != null) {
                         gTmpSize = gTmpObjExt.getLong("size");
                         childHolder.item_file_size.setText(GlobalParams.fileSizeLongToString(gTmpSize));
                     }else{
                          GLog.d(TAG," gTmName:"+gTmpName+" can not find gTmpObjExt error!!!");   // 如果没有存放在列表中,则说明文件列表中无该文件
                     }
                }
                // This chain sets the status priority: success, then failure, then cancelled, then
                // the file in progress, then waiting. A name in both the success and failure lists
                // shows as a success.
                if (lstSucc.contains(gTmpName)) {
                    childHolder.item_cancel.setVisibility(View.GONE);
                    childHolder.item_progress.setProgress(100);
                    childHolder.item_status.setText(context.getResources().getString(R.string.download_status)+context.getResources().getString(R.string.download_success));
                } else if (lstFail.contains(gTmpName)) {
                    childHolder.item_cancel.setVisibility(View.GONE);
                    childHolder.item_progress.setProgress(0);
                    childHolder.item_status.setText(context.getResources().getString(R.string.download_status)+context.getResources().getString(R.string.download_fail));
                } else if (lstCancel.contains(gTmpName)) {
                    childHolder.item_cancel.setVisibility(View.GONE);
                    childHolder.item_progress.setProgress(0);
                    childHolder.item_status.setText(context.getResources().getString(R.string.download_status)+context.getResources().getString(R.string.download_cancel));
                } else if (downloadedName != null
                        && downloadedName.equals(gTmpName)) {
                    childHolder.item_cancel.setVisibility(View.GONE);
                    // Progress is taken as a fraction from 0 to 1; for example, 0.456 times 100
                    // truncates to 45.
                    childHolder.item_progress.setProgress((int) (downloadedProgress * 100));
                    // Multiplying by 100 and dividing by 104857600 together divide the speed by
                    // 1048576. For example, 2097152 becomes 209715200 / 104857600 = 2.0.
                    gTmpresult = (float) ((downloadedSpeed)*100 / 104857600.0);
                    // Rounding to two decimals keeps the text short. For example, 1.2345 becomes
                    // round(123.45) = 123, then 123 / 100 = 1.23, shown as "1.23M/s".
                    gTmpsizeStr = "" + (Math.round(gTmpresult * 100) / 100f);
                    childHolder.item_status.setText(context.getResources().getString(R.string.download_status)+context.getResources().getString(R.string.downloading) + " " + gTmpsizeStr + "M/s");
                } else {
                    // Only waiting rows show the cancel button. Its tag is refreshed on every bind
                    // because a recycled button may still carry an older row's position.
                    childHolder.item_cancel.setVisibility(View.VISIBLE);
                    childHolder.item_cancel.setOnClickListener(this);
                    childHolder.item_cancel.setTag(position);
                    childHolder.item_progress.setProgress(0);
                    childHolder.item_status.setText(context.getResources().getString(R.string.download_status)+context.getResources().getString(R.string.download_waiting));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return convertView;
    }

    public static class ChildViewHolder {
        private TextView item_file_name;
        private TextView item_file_size;
        private TextView item_status;
        private ProgressBar item_progress;
        private Button item_cancel;
    }

    @Override
    public void onClick(View v) {    // 子项中的控件的点击事件
        if (v.getId() == R.id.item_cancel) {    // 取消下载
            // The tag holds the position set in getView, and the name is read back from the
            // current array at that position.
            int position = (Integer) v.getTag();
            try {
                String name = lstParams.getJSONObject(position).getString(
                        "name");
                // Recording the name makes the next redraw take the cancelled branch, which hides
                // this row's button.
                lstCancel.add(name);
                this.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The live list is returned, so names added by later cancel taps also show up in the caller's
     * reference.
     */
    public List<String> getLstCancel() {
        return lstCancel;
    }

}
