/*
 * Lists a camera's files through an ICatchCameraPlayback client, wraps each ICatchFile in an
 * LyFile and collects its JSON form. setSource must be called with the client first. Until then
 * every listing returns an empty array and count returns 0. Caught camera errors are printed and
 * swallowed, so callers get an empty or short result instead of an exception.
 */
package file.source;

import app.camera.AppConfig;

import app.file.LyFile;

import com.icatchtek.control.customer.ICatchCameraPlayback;
import com.icatchtek.control.customer.exception.IchCameraModeException;
import com.icatchtek.control.customer.exception.IchNoSuchPathException;
import com.icatchtek.reliant.customer.exception.IchInvalidArgumentException;
import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;
import com.icatchtek.reliant.customer.exception.IchSocketException;
import com.icatchtek.reliant.customer.type.ICatchFile;

import java.util.List;

import org.json.JSONArray;

public class CameraPlaybackSource implements FileSource {
    private static final String TAG = "b";
    /**
     * Public and also assigned by setSource; null means no camera is attached.
     */
    public ICatchCameraPlayback playback;

    @Override
    public JSONArray listAll() {
        JSONArray jArray = new JSONArray();

        if (null != playback) {
            try {
                // If a caught exception is thrown, the array holds whatever was added before it,
                // which is nothing when listFiles itself fails.
                List fileList = playback.listFiles(15);
                for (int i = 0; i < fileList.size(); i++) {
                    AppConfig.log(TAG, "[" + i + "]" + fileList.get(i));
                    LyFile file = new LyFile((ICatchFile) fileList.get(i));
                    jArray.put(file.toJson());
                }
            } catch (IchSocketException | IchCameraModeException | IchNoSuchPathException |
                     IchInvalidSessionException e) {
                e.printStackTrace();
            }
        }

        return jArray;
    }

    @Override
    public JSONArray listRange(int startIndex, int itemCount) {
        JSONArray jArray = new JSONArray();
        if (null != playback) {
            final int timeoutSeconds = 60;
            // The end index given to the client is start plus count. For example, startIndex 20
            // and itemCount 10 request the span from 20 to 30, with a 60 second timeout.
            int lastIndex = startIndex + itemCount;

            try {
                List fileList = playback.listFiles(15, startIndex, lastIndex, timeoutSeconds);
                for (int i = 0; i < fileList.size(); i++) {
                    AppConfig.log(TAG, "[" + i + "]" + fileList.get(i));
                    LyFile file = new LyFile((ICatchFile) fileList.get(i));
                    jArray.put(file.toJson());
                }
            } catch (IchSocketException | IchCameraModeException | IchNoSuchPathException |
                     IchInvalidSessionException | IchInvalidArgumentException e) {
                e.printStackTrace();
            }
        }
        return jArray;
    }

    @Override
    public JSONArray listRecent(int count) {
        JSONArray jArray = new JSONArray();

        if (null != playback) {
            try {
                List fileList = playback.listFiles(15);
                // Walks the full list from the last element to the first, so the output is
                // listAll's order reversed.
                for (int i = fileList.size() - 1; i >= 0; i--) {
                    AppConfig.log(TAG, "[" + i + "]" + fileList.get(i));
                    LyFile file = new LyFile((ICatchFile) fileList.get(i));
                    jArray.put(file.toJson());
                }
            } catch (IchSocketException | IchCameraModeException | IchNoSuchPathException |
                     IchInvalidSessionException e) {
                e.printStackTrace();
            }
        }

        return jArray;
    }

    @Override
    public void setSource(Object source) {
        // Any non-null object that is not an ICatchCameraPlayback throws ClassCastException here;
        // null detaches the camera.
        this.playback = (ICatchCameraPlayback) source;
    }

    /**
     * Has no effect, because this source reads only from the playback client.
     */
    @Override
    public void setDbPath(String filePath) {

    }

    @Override
    public int count() {
        try {
            if (null != playback) {
                // Zero is also returned when no client is set or the camera call fails, so callers
                // cannot tell those cases from an empty card.
                return this.playback.getFileCount();
            }
        } catch (IchSocketException | IchCameraModeException | IchNoSuchPathException |
                 IchInvalidSessionException e) {
            e.printStackTrace();
        }

        return 0;
    }
}
