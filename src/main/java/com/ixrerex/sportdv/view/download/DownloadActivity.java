/*
 * Downloads a list of camera files one at a time into an album folder, then hands each finished
 * file to the phone's media folders. The list and the per-file extras arrive as JSON strings in
 * the starting intent and are loaded into DownloadListAdapter. downloadInit then starts at index 0
 * after a one-second delay. startDownload asks W18DVToolApi for the current file, and the listener
 * callbacks for success, failure, progress and speed post messages to gHandler. Its
 * MSG_DOWNLOAD_RTN advances gCnt_dl_index until the last item is reached. A broadcast receiver,
 * active from onResume to onStop, leaves the screen when the device is lost or the card size reads
 * zero or less.
 */
package com.ixrerex.sportdv.view.download;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import com.ixrerex.sportdv.util.GLog;
import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.util.ToastUtil;
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.file.FileDevActivity;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.lanterel.api.W18DLToolCallbackListener;
import com.lanterel.api.W18DVToolApi;
import com.lanterel.api.W18Global;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends XFBaseActivity implements W18DLToolCallbackListener {
    private String gPathAlbum;
    private BroadcastReceiver gBroadcastReceiver;
    private DownloadListAdapter adapter;
    private final String TAG = "DownloadActivity";

    /**
     * Index of the file being handled. Together with gCnt_dl_total it decides when the run is on
     * its last item (index + 1 == total).
     */
    private int gCnt_dl_index = 0;
    /**
     * Stays -1 until downloadInit sets it from the adapter count.
     */
    private int gCnt_dl_total = -1;
    /**
     * Name of the current download; callbacks for any other name are ignored.
     */
    String gDLName;
    /**
     * Latest progress and speed from the callbacks. MSG_DOWNLOAD_STATUS_RTN reads them when it is
     * handled, so several updates before then show only the newest values.
     */
    private float gTmpProgress = 0;
    private long gTmpSpeed = 0;
    /*********************
     * Activity State Interface
     * start
     *********************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_download);

        lst_download = (ListView) findViewById(R.id.lst_download);
        adapter = new DownloadListAdapter(this,null);
        lst_download.setAdapter(adapter);

        // "list" holds objects with "name" and "url". Each "listExt" object is keyed by its "name"
        // in a map, and a later duplicate name overwrites the earlier entry.
        String strList = getIntent().getStringExtra("list");
        String strListExt = getIntent().getStringExtra("listExt");
        gPathAlbum = getIntent().getStringExtra("pathAlbum");//下载路径

        GLog.d(TAG,"strList:\n" + strList + " \n strListExt: \n " + strListExt + " \n gPathAlbum:" + gPathAlbum);

        try {
            // Both arrays are parsed in one try, so invalid JSON in strList also skips the listExt
            // map; either error is only logged.
            JSONArray lstParams = new JSONArray(strList);
            adapter.setLstParams(lstParams);

            JSONArray lstFileExt = new JSONArray(strListExt);
            Map<String,JSONObject> mapFileExt = new HashMap<>();
            for(int i=0; i<lstFileExt.length(); i++) {
                JSONObject obj = lstFileExt.getJSONObject(i);
                mapFileExt.put(obj.getString("name"),obj);
            }
            adapter.setgListFileExt(mapFileExt);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Button btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving is allowed once the last item is current, which happens when the final
                // file starts, not only when it ends. With 3 files, back works from index 2 on.
                if(gCnt_dl_index + 1 == gCnt_dl_total) {
                    Intent intent = new Intent(DownloadActivity.this, FileDevActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    ToastUtil.showToast(DownloadActivity.this, getResources().getString(R.string.doenloading_plz_wait));
                }
            }
        });

        downloadInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is added in onResume and removed in onStop.
        registerBroadcastReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    /*********************
     * Activity State Interface
     * end
     *********************/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The check covers any key, not only back: while the last item is current, any key returns
        // to FileDevActivity.
        if(gCnt_dl_index + 1 == gCnt_dl_total) {
            Intent intent = new Intent(this, FileDevActivity.class);
            startActivity(intent);
            finish();
        } else {
            ToastUtil.showToast(DownloadActivity.this, getResources().getString(R.string.doenloading_plz_wait));
            // Back is used up here, so it does not close the screen while files are waiting.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        // While files remain, keys other than back fall through to the default handling after the
        // toast.
        return super.onKeyDown(keyCode, event);
    }

    private void downloadInit() {
        gCnt_dl_index = 0;
        // The total is the adapter count, so cancelled or skipped items still take a step of the
        // index walk.
        gCnt_dl_total = adapter.getCount();
        // This activity is set as the download listener before the first download starts.
        W18DVToolApi.setDownloadCallbackListener(this);
        if(gSharedFileList != null){
            gSharedFileList = null;
        }
        gSharedFileList = new ArrayList<>();
        // The first download starts 1000 ms later, through MSG_START_DOWNLOAD on gHandler.
        gHandler.sendEmptyMessageDelayed(MSG_START_DOWNLOAD, 1000);
    }

    /**
     * 下载文件
     */
    private void startDownload() {
        JSONObject obj = (JSONObject) adapter.getItem(gCnt_dl_index);
        try {
            // The name is stored before any branch, so the callbacks and the cancel check match
            // against the current file.
            gDLName = obj.getString("name");
            GLog.d("----- gDLName:"+gDLName);
            // A file the user cancelled in the list is skipped by posting MSG_DOWNLOAD_RTN, which
            // moves on to the next index.
            if(adapter.getLstCancel().contains(gDLName)) {
                downloadRtn();
            } else {
                String dlUrl = obj.getString("url");
                // An empty url skips the file at once by calling handleDownloadRtn directly, not
                // through the handler, so a run of empty urls is walked through nested calls.
                if("".equals(dlUrl)){
                    handleDownloadRtn();
                }else if(!isInFolder(gPathAlbum, gDLName)){
                    Message msg = gHandler.obtainMessage();
                    msg.what = MSG_DOWNLOAD_ADD_FAIL;
                    msg.obj = gDLName;
                    gHandler.sendMessage(msg);
                    downloadRtn();
                }else{
                    // The row is marked active before the transfer; the result arrives later
                    // through the listener callbacks.
                    adapter.setDownloadedName(gDLName);
                    W18DVToolApi.downloadFile(gDLName,dlUrl,gPathAlbum);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void downloadRtn() {
        gHandler.sendEmptyMessage(MSG_DOWNLOAD_RTN);
    }

    private void handleDownloadRtn() {
        // The active row's name, speed and progress are cleared before moving on or ending.
        adapter.setDownloadedName("");
        adapter.setDownloadedSpeed(0);
        adapter.setDownloadedProgress(0);
        // With total 3, the results for index 0 and 1 advance to 1 and 2; the result for index 2
        // ends the run with the finish toast and starts no further download.
        if(gCnt_dl_index + 1 == gCnt_dl_total) {
            GLog.d(TAG,"download end!");
            ToastUtil.showToast(DownloadActivity.this, getResources().getString(R.string.doenload_finish));
        } else {
            gCnt_dl_index++;
            startDownload();
        }
    }

    /**
     * Message codes for gHandler; the callbacks and the receiver post these, so the work runs on
     * the handler's thread in arrival order.
     */
    private final int MSG_DOWNLOAD_RTN         = 0xB006;
    private final int MSG_DOWNLOAD_STATUS_RTN  = 0xB007;
    private final int MSG_DOWNLOAD_ADD_FAIL    = 0xB008;
    private final int MSG_DOWNLOAD_ADD_SUCC    = 0xB009;
    private final int MSG_DEVICE_LOST_CONNECT  = 0xB00A;
    private final int MSG_UPDATE_CARD_INFO     = 0xB00B;
    private final int MSG_START_DOWNLOAD       = 0xB00C;
    private final int MSG_SHOW_TOAST       = 0xB003;
    private final int MSG_BROADCAST_FILE   = 0xB004;
    /**
     * Handler() binds to the looper of the thread that creates the activity, so adapter updates,
     * toasts and screen changes posted from the callbacks run there.
     */
    private Handler gHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_DOWNLOAD_STATUS_RTN:
                    adapter.setDownloadedProgress(gTmpProgress);
                    adapter.setDownloadedSpeed(gTmpSpeed);
                    break;
                // On device loss this screen stops listening for downloads and returns to
                // ConnectActivity.
                case MSG_DEVICE_LOST_CONNECT:{
                    //设备断开连接
                    W18DVToolApi.setDownloadCallbackListener(null);
                    ToastUtil.showToast(DownloadActivity.this, getResources().getString(R.string.device_lost));
                    Intent intent = new Intent(DownloadActivity.this, ConnectActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
                case MSG_UPDATE_CARD_INFO: {
                    //更新卡状态信息
                    long size = W18DVToolApi.getDVCtrl().getTFCardSizeTotal();
                    // A total card size of zero or less is read as the card being gone: the run
                    // stops and the preview opens. Any positive size leaves the download running.
                    if(size <= 0) {
                        W18DVToolApi.setDownloadCallbackListener(null);
                        ToastUtil.showToast(DownloadActivity.this, getResources().getString(R.string.tfcard_pluginout));
                        Intent intent = new Intent(DownloadActivity.this, PreviewActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                break;
                case MSG_DOWNLOAD_RTN:{
                    handleDownloadRtn();
                }
                    break;
                case MSG_START_DOWNLOAD:
                    startDownload();
                    break;
                case MSG_SHOW_TOAST: {
                    String toast = (String) msg.obj;
                    ToastUtil.showToast(DownloadActivity.this, toast);
                }
                break;
                case MSG_DOWNLOAD_ADD_FAIL: {
                    String name = (String) msg.obj;
                    adapter.addListFail(name);
                }
                break;
                case MSG_DOWNLOAD_ADD_SUCC: {
                    String name = (String) msg.obj;
                    adapter.addListSucc(name);
                }
                break;
                case MSG_BROADCAST_FILE:{
                    String filePath = (String) msg.obj;
                    File file = new File(filePath);
                    Uri uri = Uri.fromFile(file);
                    // Asks the media scanner to index the file at the posted path.
                    DownloadActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                }
                    break;
                default:break;
            }
        }
    };

    private void showToast(String toast) {
        // The toast is posted to gHandler instead of being shown directly; arg1 is set to -1, but
        // the handler does not read it.
        Message msg = gHandler.obtainMessage();
        msg.what = MSG_SHOW_TOAST;
        msg.obj = toast;
        msg.arg1 = -1;
        gHandler.sendMessage(msg);
    }

    private void broadcastFile(String filePath) {
        // The scan broadcast is posted to gHandler, which builds a file Uri from the path.
        Message msg = gHandler.obtainMessage();
        msg.what = MSG_BROADCAST_FILE;
        msg.obj = filePath;
        msg.arg1 = -1;
        gHandler.sendMessage(msg);
    }

    private void unregisterBroadcastReceiver() {
        if(gBroadcastReceiver != null) {
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }

    private void registerBroadcastReceiver() {
        if(gBroadcastReceiver == null) {
            gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String rtnMsg  = intent.getStringExtra("rtnMsg");
                    try {
                        JSONObject rtnMsgObj = new JSONObject(rtnMsg);
                        int type = rtnMsgObj.getInt("type");
                        switch (type) {
                            case W18Global.W18_TYPE_CONNECT_DEV_LOST://连接丢失
                                GLog.d(TAG,"W18_TYPE_CONNECT_DEV_LOST");
                                gHandler.sendEmptyMessage(MSG_DEVICE_LOST_CONNECT);
                                break;
                            case W18Global.W18_TYPE_UPDATE_TFCARD_STATUS://卡状态刷新
                                GLog.d(TAG,"W18_TYPE_UPDATE_TFCARD_STATUS");
                                gHandler.sendEmptyMessage(MSG_UPDATE_CARD_INFO);
                                break;
                            default:break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GLog.d(TAG,rtnMsg);
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("W18RTNMSG");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(gBroadcastReceiver, intentFilter, receiverPermission(), null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gBroadcastReceiver, intentFilter);
        }

    }

    private List<File> gSharedFileList;
    @Override
    public void downloadStartRtn(String name) {

    }

    @Override
    public void downloadSuccessRtn(String name,String path) {
        GLog.d(TAG,"s："+name);
        // A success for any file other than the current one is ignored.
        if(!name.equals(gDLName)) return;
        // The name must resolve inside all three folders (album, Movies and Download); if any
        // check fails, the file is handled as a failure.
        if(!isInFolder(gPathAlbum, name) || !isInFolder("/sdcard/Movies", name)
                || !isInFolder("/sdcard/Download", name)) {
            downloadFailRtn(name);
            return;
        }
        String entryPathDev = gPathAlbum + File.separator + name;
        // The type is picked by substring of the lowercased name, in this order: "CLIP.MP4" is
        // copied to Movies, "a.jpg" is registered in place as an image, and "log.txt" is copied to
        // Download.
        if(name.toLowerCase().contains("mp4")) {
            GlobalParams.copyFile(entryPathDev, "/sdcard/Movies/" + name, false);
            File file = new File("/sdcard/Movies/" + name);
            // The scan runs on the copy in Movies, not on the album file.
            saveVideoToAlbum(file);//保存到系统相册
        } else if(name.toLowerCase().contains("jpg")) {
            File file = new File(entryPathDev);
            saveImageToAlbum(file);//保存到系统相册

        } else {
            GlobalParams.copyFile(entryPathDev, "/sdcard/Download/" + name, false);
        }

        // The success mark is posted before MSG_DOWNLOAD_RTN, so the row joins the success list
        // before the next index starts.
        Message msg = gHandler.obtainMessage();
        msg.what = MSG_DOWNLOAD_ADD_SUCC;
        msg.obj = name;
        gHandler.sendMessage(msg);
        downloadRtn();
    }
    @Override
    public void downloadFailRtn(String name) {
        // A failure of a file other than the current one is ignored; otherwise the row is marked
        // failed and the run moves on.
        if(!name.equals(gDLName)) return;
        GLog.d(TAG,"downloadFailRtn："+name);
        Message msg = gHandler.obtainMessage();
        msg.what = MSG_DOWNLOAD_ADD_FAIL;
        msg.obj = name;
        gHandler.sendMessage(msg);
        downloadRtn();
    }
    @Override
    public void downloadCancelRtn(String name) {
    }

    @Override
    public void downloadProgressRtn(String name,float progress) {
        if(!name.equals(gDLName)) return;
        // Only the newest value is kept; the handler copies it to the adapter when the status
        // message runs.
        gTmpProgress = progress;
        gHandler.sendEmptyMessage(MSG_DOWNLOAD_STATUS_RTN);
    }

    @Override
    public void downloadSpeedRtn(String name,long speed) {
        if(!name.equals(gDLName)) return;
        gTmpSpeed = speed;
        gHandler.sendEmptyMessage(MSG_DOWNLOAD_STATUS_RTN);
    }
    private ListView lst_download;

    /**
     * True only when name, resolved against folder with symlinks and ".." removed, lies strictly
     * below it. With folder "/sdcard/Movies", "a.mp4" gives "/sdcard/Movies/a.mp4" (true),
     * "../a.mp4" gives "/sdcard/a.mp4" (false), and "" gives the folder itself (false). A null
     * name or an I/O error while resolving also gives false; a null folder is used as an empty
     * path.
     */
    private static boolean isInFolder(String folder, String name) {
        if (name == null) return false;
        try {
            File base = new File(folder == null ? "" : folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // Appending the separator keeps a sibling such as "/sdcard/Movies2" from matching
            // "/sdcard/Movies".
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }




    private void saveImageToAlbum(File sFile) {
        GLog.d(TAG, "saveImageToAlbum() " + sFile.getName());
        ContentResolver resolver = this.getContentResolver();
        try {
            // Inserts the album file into the image collection under its own name with no
            // description. A missing file is only logged, and the scan broadcast is sent either
            // way.
            MediaStore.Images.Media.insertImage(
                    resolver,
                    sFile.getAbsolutePath(),
                    sFile.getName(),
                    null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scannerIntent.setData(Uri.fromFile(sFile));
        this.sendBroadcast(scannerIntent);
    }

    private void saveVideoToAlbum(File sFile) {
        GLog.d(TAG, "saveVideoToAlbum() " + sFile.getName());
        // Videos are only announced to the media scanner; no MediaStore row is inserted here.
        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scannerIntent.setData(Uri.fromFile(sFile));
        this.sendBroadcast(scannerIntent);
    }

    /**
     * 图片文件的属性
     */
    private ContentValues getImageContentValues(File saveFile, Long current) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, saveFile.getName());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, saveFile.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.DATA, saveFile.getAbsolutePath());
        values.put(MediaStore.Images.Media.SIZE, saveFile.length());
        return values;
    }

    public static ContentValues getVideoContentValues(File file, long timeMillis) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so a timeMillis of 5000
        // stores 5 and 5000.
        values.put(MediaStore.Video.Media.DATE_ADDED, timeMillis / 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, timeMillis);
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, file.length());
        return values;
    }
}
