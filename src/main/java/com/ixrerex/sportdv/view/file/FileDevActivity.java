/*
 * Lists the connected camera's files through W18DVToolApi and lets the user view, download or
 * delete them. onCreate posts MSG_REFRESH_FILES to gHandler, which shows a loading dialog and
 * calls refreshFileData. The answer comes back as a "W18RTNMSG" broadcast, and the receiver turns
 * it into handler messages, so list and dialog work runs on the main thread. MSG_UPDATE_LIST
 * rebuilds the list and asks for thumbnails, whose events return as MSG_FILE_EXT for the list
 * adapter or the photo pager. The receiver is registered only between onStart and onStop, so
 * answers sent while the screen is stopped are not delivered.
 */
package com.ixrerex.sportdv.view.file;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import com.ixrerex.sportdv.util.GLog;
import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.util.ToastUtil;
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.download.DownloadActivity;
import com.ixrerex.sportdv.view.preview.LYPreviewActivity;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.ixrerex.sportdv.widget.ConfirmDialog;
import com.ixrerex.sportdv.widget.LoadingDialog;
import com.lanterel.api.W18DVToolApi;
import com.lanterel.api.W18Global;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's files, newest first. A tap opens a photo in the pager or a video in
 * LYPlayVideoActivity; in select mode a tap marks the file for download or delete. The list is
 * read after refreshFileData answers with 52995 (success) or 52996 (failure).
 */
public class FileDevActivity extends XFBaseActivity implements View.OnClickListener {
    private final String TAG = "FileDevActivity";
    private Button btn_select;
    private LinearLayout ll_actions;
    private ListView lst_file;
    private ViewPager vp_photo;
    private FileListAdapter adapter;
    private ShowPhotoAdapter photoAdapter;
    /**
     * Photos currently paged in vp_photo. openFile rebuilds it on each opening, and the pager's
     * video button reads it by the current page index.
     */
    private JSONArray gListPhoto = new JSONArray();
    /**
     * Camera family that picks the preview screen, the delete argument and the card check. It
     * stays "" if "devType" is missing; that value is neither "LY" nor "MSTAR01", so it leads to
     * PreviewActivity, delete by name and the TF card size check.
     */
    private String gDevType = "";
    private String gPathAlbum;

    /**
     * At most one loading dialog exists at a time; showLoadingDialog replaces any earlier one.
     */
    LoadingDialog dialog;
    ConfirmDialog gDialogConfirmDelete;

    /**
     * gHandler message codes; they only need to differ from one another within that handler.
     */
    private final int MSG_REFRESH_FILES = 0xA001;
    private final int MSG_UPDATE_LIST = 0xA002;
    private final int MSG_FILE_EXT = 0xA003;
    private final int MSG_LOADING_DISMISS = 0xA005;
    private final int MSG_DEVICE_LOST = 0xA006;
    private final int MSG_UPDATE_CARD_INFO = 0xA007;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_dev);
        findViewById(R.id.btn_back).setOnClickListener(this);
        btn_select = (Button) findViewById(R.id.btn_select);
        btn_select.setOnClickListener(this);
        ll_actions = (LinearLayout) findViewById(R.id.ll_actions);
        findViewById(R.id.btn_download).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);

        try {
            // getString throws JSONException when the key is absent, and the catch below then
            // leaves gDevType as "".
            gDevType = W18DVToolApi.getDevInfos().getString("devType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The album folder is created here if missing; the pager gets it, and downloadSelected
        // passes it to DownloadActivity.
        gPathAlbum = GlobalParams.getAlbumPath(this);

        lst_file = (ListView) findViewById(R.id.lst_file);
        adapter = new FileListAdapter(this);
        lst_file.setAdapter(adapter);
        lst_file.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In select mode a tap toggles the row's name in the selection instead of opening
                // the file.
                if (adapter.isSelectMode()) {
                    adapter.toggleSelected(position);
                } else {
                    openFile((JSONObject) adapter.getItem(position));
                }
            }
        });

        vp_photo = (ViewPager) findViewById(R.id.vp_photo);
        photoAdapter = new ShowPhotoAdapter(this);
        // This is the same folder that downloads are saved into.
        photoAdapter.setgPathDirLocal(gPathAlbum);
        photoAdapter.setgShowPhotoAdapterListener(new ShowPhotoAdapter.ShowPhotoAdapterListener() {
            @Override
            public void onTapScreen() {
                closePhoto();
            }

            @Override
            public void onClickVideoBtn() {
                // The page index addresses gListPhoto because the pager was given that same array.
                // optJSONObject returns null for an index with no object, and playVideo ignores
                // null.
                playVideo(gListPhoto.optJSONObject(vp_photo.getCurrentItem()));
            }
        });
        vp_photo.setAdapter(photoAdapter);

        // Posted, so the refresh answer finds the receiver that onStart registers.
        gHandler.sendEmptyMessage(MSG_REFRESH_FILES);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // registerBroadcastReceiver reuses the receiver object if one is kept, so each start
        // registers exactly one receiver.
        registerBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering also nulls the field, so the next onStart builds and registers a fresh
        // receiver.
        unregisterBroadcastReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            // super is not called, so the default back handling does not also run; clickBack alone
            // decides where to go.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The player has already shown device_lost.
        if (requestCode == LYPlayVideoActivity.REQUEST_CODE_PLAY_VIDEO
                && resultCode == LYPlayVideoActivity.RESULT_CODE_PLAY_VIDEO_LOST_CNT) {
            // Any other result, including a normal return from the player, leaves this screen as
            // it is.
            startActivity(new Intent(this, ConnectActivity.class));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            clickBack();
        } else if (id == R.id.btn_select) {
            // Switching the mode either way clears the selection, because the adapter's
            // setSelectMode empties it.
            setSelectMode(!adapter.isSelectMode());
        } else if (id == R.id.btn_download) {
            downloadSelected();
        } else if (id == R.id.btn_delete) {
            // With nothing selected, a toast appears and no dialog opens.
            if (adapter.getSelected().length() == 0) {
                ToastUtil.showToast(this, getResources().getString(R.string.file_select_none));
            } else {
                showConfirmDeleteDialog();
            }
        }
    }

    /**
     * An open photo is closed first; otherwise the preview of the device type opens.
     */
    private void clickBack() {
        if (vp_photo.getVisibility() == View.VISIBLE) {
            closePhoto();
        } else {
            goPreviewActivity();
        }
    }

    private void goPreviewActivity() {
        // Any other type, including "", goes to PreviewActivity. finish keeps this screen from
        // staying under the preview.
        if (gDevType.equals("LY")) {
            startActivity(new Intent(this, LYPreviewActivity.class));
        } else {
            startActivity(new Intent(this, PreviewActivity.class));
        }
        finish();
    }

    private void setSelectMode(boolean selectMode) {
        adapter.setSelectMode(selectMode);
        // The button label and the download/delete bar follow the mode, so these three must change
        // together.
        btn_select.setText(getResources().getString(selectMode ? R.string.label_cancel : R.string.file_select));
        ll_actions.setVisibility(selectMode ? View.VISIBLE : View.GONE);
    }

    private void openFile(JSONObject obj) {
        if ("photo".equals(obj.optString("type"))) {
            // The pager holds the photos only, so the page index is the photo's place among them.
            gListPhoto = adapter.getPhotos();
            int index = 0;
            // != compares references. They match because getPhotos puts the adapter's own objects
            // into the array, and the tapped object comes from the same adapter.
            while (gListPhoto.opt(index) != obj) {
                index++;
            }
            // The pager holds the same array as gListPhoto, so page i is gListPhoto[i].
            photoAdapter.setgListFile(gListPhoto);
            photoAdapter.notifyDataSetChanged();
            // The page is set before the pager becomes visible, so the pager opens on the tapped
            // photo.
            vp_photo.setCurrentItem(index);
            vp_photo.setVisibility(View.VISIBLE);
        } else {
            playVideo(obj);
        }
    }

    private void closePhoto() {
        vp_photo.setVisibility(View.GONE);
    }

    private void playVideo(JSONObject obj) {
        if (obj == null) {
            return;
        }
        String name = obj.optString("name");
        Intent intent = new Intent(this, LYPlayVideoActivity.class);
        intent.putExtra(LYPlayVideoActivity.TAG_VIDEO_URL, obj.optString("url"));
        intent.putExtra(LYPlayVideoActivity.TAG_VIDEO_NAME, name);
        // The player is told whether select mode is on and whether this file's name is selected.
        intent.putExtra(LYPlayVideoActivity.TAG_VIDEO_SHOWSELECT, adapter.isSelectMode());
        intent.putExtra(LYPlayVideoActivity.TAG_VIDEO_ISSELECT, adapter.isSelected(name));
        // It is started for a result so that onActivityResult can react to the lost-connection
        // code.
        startActivityForResult(intent, LYPlayVideoActivity.REQUEST_CODE_PLAY_VIDEO);
    }

    /**
     * DownloadActivity needs a non-empty "list"; "listExt" carries the sizes that are known.
     */
    private void downloadSelected() {
        JSONArray list = adapter.getSelected();
        if (list.length() == 0) {
            ToastUtil.showToast(this, getResources().getString(R.string.file_select_none));
            return;
        }
        JSONArray listExt = new JSONArray();
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                // getFileSize gives -1 when no size is known. For example, a file with no "size"
                // and no thumbnail event is left out of listExt, while one whose event gave 2048
                // adds {"name":…, "size":2048}.
                long size = adapter.getFileSize(obj);
                if (size >= 0) {
                    JSONObject ext = new JSONObject();
                    ext.put("name", obj.getString("name"));
                    ext.put("size", size);
                    listExt.put(ext);
                }
            }
        } catch (JSONException e) {
            // An exception stops the loop, so listExt keeps only the entries built before it, and
            // the download still starts.
            e.printStackTrace();
        }
        Intent intent = new Intent(this, DownloadActivity.class);
        // Both arrays travel as JSON strings. finish leaves this screen once DownloadActivity
        // starts.
        intent.putExtra("list", list.toString());
        intent.putExtra("listExt", listExt.toString());
        intent.putExtra("pathAlbum", gPathAlbum);
        startActivity(intent);
        finish();
    }

    /**
     * MSTAR01 deletes by the file's url; V3, V316 and LY take the bare file name.
     */
    private void deleteSelected() {
        JSONArray list = adapter.getSelected();
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.optJSONObject(i);
            String target = gDevType.equals("MSTAR01") ? obj.optString("url") : obj.optString("name");
            // Each file is deleted in list order on the main thread. The return value is only
            // logged, so a file that failed to delete shows up again after the refresh.
            GLog.d(TAG, "deleteDevFile " + target + " rtn:" + W18DVToolApi.deleteDevFile(target));
        }
        // The selection is cleared before the refresh rebuilds the list; MSG_REFRESH_FILES then
        // repeats the full load cycle with its loading dialog.
        setSelectMode(false);
        gHandler.sendEmptyMessage(MSG_REFRESH_FILES);
    }

    private void showConfirmDeleteDialog() {
        // An earlier dialog is closed first, so gDialogConfirmDelete always refers to the one on
        // screen.
        dismissConfirmDeleteDialog();
        gDialogConfirmDelete = new ConfirmDialog(this, R.style.normal_dialog);
        gDialogConfirmDelete.setTitleTxt(getResources().getString(R.string.tips));
        gDialogConfirmDelete.setContentTxt(getResources().getString(R.string.file_makesure_delete));
        gDialogConfirmDelete.setCancelText(getResources().getString(R.string.no));
        gDialogConfirmDelete.setConfirmText(getResources().getString(R.string.yes));
        gDialogConfirmDelete.cancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissConfirmDeleteDialog();
            }
        });
        gDialogConfirmDelete.confirmOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before deleting, so it is gone when the refresh shows the
                // loading dialog.
                dismissConfirmDeleteDialog();
                deleteSelected();
            }
        });
        gDialogConfirmDelete.show();
    }

    private void dismissConfirmDeleteDialog() {
        if (gDialogConfirmDelete != null) {
            if (gDialogConfirmDelete.isShowing()) {
                gDialogConfirmDelete.dismiss();
            }
            gDialogConfirmDelete = null;
        }
    }

    /**
     * Shows the files, the most recent first for every family (the LY listing comes oldest first
     * and only the recent-files call turns it round), and asks for a 100x100 thumbnail of each;
     * sizes come with the thumbnails.
     */
    private void updateList() {
        // The count from getAllFileCount is the request size, so the whole listing is asked for.
        JSONArray files = W18DVToolApi.getFilesOrderByTimeWithLength(W18DVToolApi.getAllFileCount());
        adapter.setLstFile(files);
        // files may be null. The adapter then shows no rows (getCount checks for null) and this
        // loop does nothing.
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject obj = files.optJSONObject(i);
            // One 100x100 request is made per file. Each answer arrives later as
            // W18_TYPE_REFRESH_FILE_THUMB and is matched to its row by name in MSG_FILE_EXT.
            W18DVToolApi.getFileExtInfos(100, 100, obj.optString("name"), obj.optString("url"),
                    obj.optString("url_thumb_pic"), obj.optString("url_sec_video"));
        }
    }

    private void showLoadingDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        dialog = new LoadingDialog(this, R.style.normal_dialog);
        dialog.setCancelable(false);
        dialog.show();
        // This is a safety timeout. If no refresh answer comes within 10000 ms,
        // MSG_LOADING_DISMISS closes the dialog; an answer after 3 s removes this pending message
        // in dismissLoadingDialog.
        gHandler.sendEmptyMessageDelayed(MSG_LOADING_DISMISS, 10000);
    }

    private void dismissLoadingDialog() {
        // Removing the pending timeout keeps an old timer from closing a dialog shown later by a
        // new refresh.
        if (gHandler.hasMessages(MSG_LOADING_DISMISS))
            gHandler.removeMessages(MSG_LOADING_DISMISS);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * This handler is created with the activity on the main thread and bound to that thread's
     * looper, so the receiver's messages do their UI work there.
     */
    Handler gHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_FILES:
                    showLoadingDialog();
                    // The answer does not come from this call; it arrives later as a broadcast
                    // that becomes MSG_UPDATE_LIST.
                    W18DVToolApi.refreshFileData();
                    break;
                case MSG_UPDATE_LIST:
                    // A failed refresh still shows the files known so far.
                    dismissLoadingDialog();
                    // arg1 is 0 for success and -1 for failure, as set by the receiver.
                    if (msg.arg1 != 0)
                        ToastUtil.showToast(FileDevActivity.this, getResources().getString(R.string.file_refresh_fail));
                    updateList();
                    break;
                case MSG_FILE_EXT: {
                    // 100x100 thumbnails are the list's; the pager asks for its own size.
                    JSONObject obj = (JSONObject) msg.obj;
                    String name = obj.optString("name");
                    if (obj.optString("thumburl").contains("100x100"))
                        adapter.addFileExt(name, obj);
                    else
                        photoAdapter.addFileExt(name, obj);
                }
                break;
                case MSG_LOADING_DISMISS:
                    dismissLoadingDialog();
                    break;
                case MSG_DEVICE_LOST:
                    // The receiver is unregistered first, so further events from the lost camera
                    // post nothing while the screen is leaving.
                    unregisterBroadcastReceiver();
                    dismissLoadingDialog();
                    ToastUtil.showToast(FileDevActivity.this, getResources().getString(R.string.device_lost));
                    startActivity(new Intent(FileDevActivity.this, ConnectActivity.class));
                    finish();
                    break;
                case MSG_UPDATE_CARD_INFO: {
                    // LY cameras report card presence directly. Other families count a total size
                    // of 0 or less as no card; for example, a total of 0 gives noCard true.
                    boolean noCard = gDevType.equals("LY") ? !W18DVToolApi.getDVCtrl().isSDCardExist()
                            : W18DVToolApi.getDVCtrl().getTFCardSizeTotal() <= 0;
                    if (noCard) {
                        ToastUtil.showToast(FileDevActivity.this, getResources().getString(R.string.tfcard_pluginout));
                        // goPreviewActivity also finishes this screen.
                        goPreviewActivity();
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * This field is null whenever no receiver is registered; both helpers below rely on that.
     */
    private BroadcastReceiver gBroadcastReceiver;

    private void unregisterBroadcastReceiver() {
        if (gBroadcastReceiver != null) {
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }

    private void registerBroadcastReceiver() {
        if (gBroadcastReceiver == null) {
            gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // rtnMsg is a JSON object with an int "type". Text that does not parse, or has
                    // no "type", ends in the catch below.
                    String rtnMsg = intent.getStringExtra("rtnMsg");
                    try {
                        JSONObject obj = new JSONObject(rtnMsg);
                        // Types without a case here are ignored, apart from the log line.
                        switch (obj.getInt("type")) {
                            case W18Global.W18_TYPE_CONNECT_DEV_LOST:
                                gHandler.sendEmptyMessage(MSG_DEVICE_LOST);
                                break;
                            case W18Global.W18_TYPE_UPDATE_TFCARD_STATUS:
                                gHandler.sendEmptyMessage(MSG_UPDATE_CARD_INFO);
                                break;
                            case W18Global.W18_TYPE_REFRESH_FILE_SYS_SUCCESS:
                            case W18Global.W18_TYPE_REFRESH_FILE_SYS_FAIL:
                                // Both refresh outcomes become MSG_UPDATE_LIST: success sets arg1
                                // to 0 and failure sets it to -1.
                                gHandler.obtainMessage(MSG_UPDATE_LIST, obj.getInt("type") == W18Global.W18_TYPE_REFRESH_FILE_SYS_SUCCESS ? 0 : -1, 0).sendToTarget();
                                break;
                            case W18Global.W18_TYPE_REFRESH_FILE_THUMB:
                                // The whole event object goes along as msg.obj; the handler reads
                                // its "name" and "thumburl".
                                gHandler.obtainMessage(MSG_FILE_EXT, obj).sendToTarget();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Every message is logged, including ones that did not parse.
                    GLog.d(TAG, rtnMsg);
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this action reach the receiver.
        filter.addAction("W18RTNMSG");
        // Both branches register the same filter; the O-and-later form also passes a permission
        // and the not-exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(gBroadcastReceiver, filter, receiverPermission(), null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gBroadcastReceiver, filter);
        }
    }
}
