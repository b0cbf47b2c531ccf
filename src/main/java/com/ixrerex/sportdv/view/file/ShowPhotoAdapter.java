/*
 * Feeds a ViewPager with one zoomable image page per entry of a JSON file list, each entry read
 * for its type, name, url and optional thumbnail and secondary-video URLs. instantiateItem picks
 * an image source per page: a same-named file under gPathDirLocal, the entry's own URL, or a local
 * thumbnail path from the extension map filled through addFileExt. When no extension info is
 * cached yet, the page keeps its spinner and asks W18DVToolApi.getFileExtInfos for it. Once
 * addFileExt stores a result, notifyDataSetChanged combined with getItemPosition returning
 * POSITION_NONE rebuilds every page, which then finds the cached entry. Taps and video-button
 * clicks go to the registered listener.
 */
package com.ixrerex.sportdv.view.file;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.util.GLog;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.lanterel.api.W18DVToolApi;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPhotoAdapter extends PagerAdapter {
    private String TAG = "ShowPhotoAdapter";
    private Activity mContext;
    private LayoutInflater inflater;
    private JSONArray gListFile;
    private String gPathDirLocal = "";
    private Map<String, JSONObject> gListFileExt;
    private ImageLoader imageLoader;
    private ShowPhotoAdapter.ShowPhotoAdapterListener gShowPhotoAdapterListener = null;

    /**
     * Scratch state shared across calls and overwritten on every instantiateItem call; the loader
     * callbacks below only use the captured spinner and button, so a later page never changes an
     * earlier page's callbacks.
     */
    String gTmpType;
    String gTmpName;
    String gTmpUrl;
    String gTmpThumbUrl;
    JSONObject gTmpObj;
    JSONObject gTmpObjExt;
    File gTmpFileLocal;
    String gTmpLocalUrl;

    String gTmpVideoThumbUrl;
    String gTmpSecVideoUrl;

    /**
     * Stores or replaces the extension result for a file name, then triggers a full page rebuild
     * so pages waiting on this name can load its "thumburl" as a local file.
     */
    public void addFileExt(String name, JSONObject jResult) {
        if (gListFileExt == null) {
            return;
        }

        if (gListFileExt.containsKey(name)) {
            gListFileExt.remove(name);
        }
        gListFileExt.put(name, jResult);
        notifyDataSetChanged();
    }

    public ShowPhotoAdapter(Activity context) {
        mContext = context;
        inflater = context.getLayoutInflater();
        gListFileExt = new HashMap<>();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        // An unset list yields no pages, so the pager stays empty until setgListFile is called and
        // the adapter is notified.
        if (gListFile == null) {
            return 0;
        } else {
            return gListFile.length();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GLog.d(TAG, "instantiateItem - position:" + position);

        View imageLayout = inflater.inflate(R.layout.layout_photo_item, container, false);
        final PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.image);
        final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
        spinner.setTag(position);
        final Button btn_icon = (Button) imageLayout.findViewById(R.id.video_tag);
        btn_icon.setTag(position);
        // The video button stays hidden unless the image load finishes for a URI that looks like a
        // video.
        btn_icon.setVisibility(View.GONE);


        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (gShowPhotoAdapterListener != null)
                    gShowPhotoAdapterListener.onTapScreen();
            }
        });

        // With an empty or unset list the inflated layout is still added, showing a blank page.
        if (gListFile != null && gListFile.length() > 0) {
            try {
                // A missing "type", "name" or "url" key throws JSONException, caught at the end,
                // which leaves this page without an image.
                gTmpObj = (JSONObject) gListFile.get(position);
                gTmpType = (String) gTmpObj.get("type");
                gTmpName = (String) gTmpObj.get("name");
                gTmpUrl = (String) gTmpObj.get("url");
                gTmpThumbUrl = "";
                if (gTmpObj.has("url_thumb_pic")) {
                    gTmpThumbUrl = (String) gTmpObj.get("url_thumb_pic");
                }
                GLog.d(TAG, "position[" + position + "]:" + gTmpObj);

                btn_icon.setVisibility(View.GONE);
                if (gTmpType.equals("photo")) {

                    gTmpLocalUrl = gPathDirLocal + File.separator + gTmpName;
                    gTmpFileLocal = new File(gTmpLocalUrl);

                    if (gTmpFileLocal.exists()) {
                        gTmpThumbUrl = "file://" + gTmpLocalUrl;
                    } else {
                        // Photos whose thumbnail URL contains "tutk" need extension info just like
                        // videos; any other photo without a local copy is loaded straight from its
                        // full URL.
                        if (gTmpThumbUrl.contains("tutk")) {
                            if (gListFileExt != null && gListFileExt.containsKey(gTmpName)) {
                                gTmpObjExt = gListFileExt.get(gTmpName);
                                gTmpThumbUrl = "file://" + gTmpObjExt.getString("thumburl");
                            } else {
                                // No image is requested in this case, so the spinner stays visible
                                // until addFileExt rebuilds the page.
                                spinner.setVisibility(View.VISIBLE);
                                gTmpThumbUrl = "";

                                if (gTmpObj.has("url_thumb_pic")) {
                                    gTmpVideoThumbUrl = gTmpObj.getString("url_thumb_pic");
                                } else {
                                    gTmpVideoThumbUrl = "";
                                }

                                if (gTmpObj.has("url_sec_video")) {
                                    gTmpSecVideoUrl = gTmpObj.getString("url_sec_video");
                                } else {
                                    gTmpSecVideoUrl = "";
                                }
                                // Issued again each time this page is instantiated while the name
                                // is still missing from gListFileExt.
                                W18DVToolApi.getFileExtInfos(640, 360, gTmpName, gTmpUrl, gTmpVideoThumbUrl, gTmpSecVideoUrl);
                            }

                        } else
                            gTmpThumbUrl = gTmpUrl;
                    }
                } else {
                    // Every non-photo type takes this path and is shown only through the extension
                    // thumbnail, never through its own URL.
                    if (gListFileExt != null && gListFileExt.containsKey(gTmpName)) {
                        gTmpObjExt = gListFileExt.get(gTmpName);
                        gTmpThumbUrl = "file://" + gTmpObjExt.getString("thumburl");
                    } else {
                        spinner.setVisibility(View.VISIBLE);
                        gTmpThumbUrl = "";

                        if (gTmpObj.has("url_thumb_pic")) {
                            gTmpVideoThumbUrl = gTmpObj.getString("url_thumb_pic");
                        } else {
                            gTmpVideoThumbUrl = "";
                        }

                        if (gTmpObj.has("url_sec_video")) {
                            gTmpSecVideoUrl = gTmpObj.getString("url_sec_video");
                        } else {
                            gTmpSecVideoUrl = "";
                        }
                        W18DVToolApi.getFileExtInfos(640, 360, gTmpName, gTmpUrl, gTmpVideoThumbUrl, gTmpSecVideoUrl);
                    }
                }

                // An empty URL means extension info is still pending, so the loader is skipped.
                if (!gTmpThumbUrl.equals("")) {
                    GLog.d(TAG, "position:" + position + " gTmpThumbUrl:" + gTmpThumbUrl);
                    imageLoader.displayImage(gTmpThumbUrl, photoView, null, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            GLog.d(TAG, "onLoadingStarted s:" + s);
                            spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            // The detailed reason is only logged; the user sees the generic
                            // load-error toast.
                            String message = null;
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    message = "Input/Output error";
                                    break;
                                case DECODING_ERROR:
                                    message = "Image can't be decoded";
                                    break;
                                case NETWORK_DENIED:
                                    message = "Downloads are denied";
                                    break;
                                case OUT_OF_MEMORY:
                                    message = "Out Of Memory error";
                                    break;
                                case UNKNOWN:
                                    message = "Unknown error";
                                    break;
                            }
                            GLog.d(TAG, "onLoadingFailed() MSG:" + message);
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.load_err), Toast.LENGTH_SHORT).show();
                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            GLog.d(TAG, "onLoadingComplete() s:" + s);
                            spinner.setVisibility(View.GONE);

                            if (s.toUpperCase().contains(".MP4") || s.toUpperCase().contains(".MOV")) {

                                btn_icon.setVisibility(View.VISIBLE);
                                btn_icon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (gShowPhotoAdapterListener != null)
                                            gShowPhotoAdapterListener.onClickVideoBtn();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The page view is also the key object returned to the pager, which is why
        // isViewFromObject compares the view with it directly.
        container.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are never cached or reused; each removal discards the view, and the next
        // instantiateItem inflates a fresh one.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as stale, so notifyDataSetChanged destroys and re-instantiates all of
        // them; without this, pages already built would never pick up new extension results.
        return POSITION_NONE;
    }

    /**
     * Changes no pages by itself; the caller must call notifyDataSetChanged for the new list to be
     * shown.
     */
    public void setgListFile(JSONArray gListFile) {
        this.gListFile = gListFile;
    }

    /**
     * Must be set before pages are built, or the local-copy check looks up the bare file name with
     * a leading separator.
     */
    public void setgPathDirLocal(String gPathDirLocal) {
        this.gPathDirLocal = gPathDirLocal;
    }


    public void setgShowPhotoAdapterListener(ShowPhotoAdapter.ShowPhotoAdapterListener gShowPhotoAdapterListener) {
        this.gShowPhotoAdapterListener = gShowPhotoAdapterListener;
    }

    /**
     * Callbacks for screen taps on any page and for the video button, which appears only after a
     * video-like URI has loaded.
     */
    public interface ShowPhotoAdapterListener {
        void onTapScreen();

        void onClickVideoBtn();
    }
}
