/*
 * Lists the photos and videos already downloaded to the album folder, reading them straight from
 * disk, and lets the user page through photos, play videos and delete selected files. It uses the
 * same list adapter and photo pager as the camera screen. The list is built synchronously in
 * updateList from file metadata, so there is no handler, broadcast or loading dialog. Each file
 * object carries its absolute path as "url" and its length as "size". Deleting removes the files
 * from disk and then rebuilds the list.
 */
package com.ixrerex.sportdv.view.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import com.ixrerex.sportdv.util.GLog;
import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.util.ToastUtil;
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.widget.ConfirmDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The downloaded files in the album folder, newest first. A tap opens a photo in the pager or a
 * video in LYPlayLocalVideoActivity; in select mode a tap marks the file for delete. No camera is
 * needed here.
 */
public class FileLocalActivity extends XFBaseActivity implements View.OnClickListener {
    private final String TAG = "FileLocalActivity";
    private Button btn_select, btn_delete;
    private ListView lst_file;
    private ViewPager vp_photo;
    private FileListAdapter adapter;
    private ShowPhotoAdapter photoAdapter;
    /**
     * Photos currently paged in vp_photo. openFile rebuilds it, and the pager's video button
     * indexes it by the current page.
     */
    private JSONArray gListPhoto = new JSONArray();
    private String gPathAlbum;

    ConfirmDialog gDialogConfirmDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_local);
        findViewById(R.id.btn_back).setOnClickListener(this);
        btn_select = (Button) findViewById(R.id.btn_select);
        btn_select.setOnClickListener(this);
        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);

        // The folder is created here if missing, so updateList always has a directory to read.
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
        // Photos are found in this folder by name and shown from disk.
        photoAdapter.setgPathDirLocal(gPathAlbum);
        photoAdapter.setgShowPhotoAdapterListener(new ShowPhotoAdapter.ShowPhotoAdapterListener() {
            @Override
            public void onTapScreen() {
                closePhoto();
            }

            @Override
            public void onClickVideoBtn() {
                playVideo(gListPhoto.optJSONObject(vp_photo.getCurrentItem()));
            }
        });
        vp_photo.setAdapter(photoAdapter);

        // The list is ready before onCreate returns, because reading the folder needs no camera
        // round trip.
        updateList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            // super is not called, so the default back handling does not also run.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            clickBack();
        } else if (id == R.id.btn_select) {
            setSelectMode(!adapter.isSelectMode());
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
     * An open photo is closed first; otherwise the connect screen opens.
     */
    private void clickBack() {
        if (vp_photo.getVisibility() == View.VISIBLE) {
            closePhoto();
        } else {
            // This always leads to ConnectActivity, and finish removes this screen.
            startActivity(new Intent(this, ConnectActivity.class));
            finish();
        }
    }

    private void setSelectMode(boolean selectMode) {
        adapter.setSelectMode(selectMode);
        btn_select.setText(getResources().getString(selectMode ? R.string.label_cancel : R.string.file_select));
        // Only the delete button follows the mode, since this screen has no download.
        btn_delete.setVisibility(selectMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Photos (.jpg, .jpeg) and videos (.mp4, .mov) in the album folder, newest first. "url" is the
     * absolute path.
     */
    private void updateList() {
        File[] files = new File(gPathAlbum).listFiles();
        // listFiles returns null when the path cannot be listed, and an empty array then gives an
        // empty list.
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Arguments are reversed for newest first: modification times 200 and 100 put the
                // 200 file ahead. Long.compare avoids the overflow of subtracting.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        JSONArray list = new JSONArray();
        for (File f : files) {
            // Lowercasing matches "IMG.JPG" as well as "img.jpg"; the stored name at "name" keeps
            // its own case.
            String name = f.getName().toLowerCase();
            String type;
            if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                type = "photo";
            } else if (name.endsWith(".mp4") || name.endsWith(".mov")) {
                type = "video";
            } else {
                // Files with any other suffix, such as ".txt", are skipped.
                continue;
            }
            try {
                JSONObject obj = new JSONObject();
                obj.put("name", f.getName());
                obj.put("type", type);
                obj.put("url", f.getAbsolutePath());
                // The size comes from disk, so getFileSize never needs a thumbnail event here. An
                // empty file gives 0, and its row shows no size.
                obj.put("size", f.length());
                list.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // setLstFile also drops selected names that are no longer in the folder.
        adapter.setLstFile(list);
    }

    private void openFile(JSONObject obj) {
        if ("photo".equals(obj.optString("type"))) {
            // The pager holds the photos only, so the page index is the photo's place among them.
            gListPhoto = adapter.getPhotos();
            int index = 0;
            // != compares references. They match because getPhotos reuses the adapter's own
            // objects.
            while (gListPhoto.opt(index) != obj) {
                index++;
            }
            photoAdapter.setgListFile(gListPhoto);
            photoAdapter.notifyDataSetChanged();
            // The page is set before the pager becomes visible, so it opens on the tapped photo.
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
        // null arrives when the pager's current index has no object in gListPhoto.
        if (obj == null) {
            return;
        }
        String name = obj.optString("name");
        Intent intent = new Intent(this, LYPlayLocalVideoActivity.class);
        intent.putExtra(LYPlayLocalVideoActivity.TAG_VIDEO_URL, obj.optString("url"));
        intent.putExtra(LYPlayLocalVideoActivity.TAG_VIDEO_NAME, name);
        intent.putExtra(LYPlayLocalVideoActivity.TAG_VIDEO_SHOWSELECT, adapter.isSelectMode());
        // The player is told whether select mode is on and whether this file's name is selected.
        intent.putExtra(LYPlayLocalVideoActivity.TAG_VIDEO_ISSELECT, adapter.isSelected(name));
        startActivityForResult(intent, LYPlayLocalVideoActivity.REQUEST_CODE_PLAY_VIDEO);
    }

    private void deleteSelected() {
        JSONArray list = adapter.getSelected();
        for (int i = 0; i < list.length(); i++) {
            // "url" is the absolute path set in updateList.
            File f = new File(list.optJSONObject(i).optString("url"));
            // The result of delete is only logged, so a file that could not be deleted shows up
            // again after updateList.
            GLog.d(TAG, "delete " + f + " rtn:" + f.delete());
        }
        // The selection is cleared first; updateList then rereads the folder.
        setSelectMode(false);
        updateList();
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
                // The dialog is closed before the files are deleted and the list is rebuilt.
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
}
