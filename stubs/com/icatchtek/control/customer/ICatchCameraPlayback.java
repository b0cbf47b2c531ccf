/*
 * Stands in for the iCatch SDK class ICatchCameraPlayback (no registry serves the SDK). The files of the stand-in
 * camera are those of standin.CameraStorage.dir(): photos (type 1) and videos (type 2), oldest first.
 */
package com.icatchtek.control.customer;

import com.icatchtek.control.customer.exception.IchCameraModeException;
import com.icatchtek.control.customer.exception.IchNoSuchPathException;
import com.icatchtek.reliant.customer.exception.IchDeviceException;
import com.icatchtek.reliant.customer.exception.IchInvalidArgumentException;
import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;
import com.icatchtek.reliant.customer.exception.IchSocketException;
import com.icatchtek.reliant.customer.type.ICatchFile;
import com.icatchtek.reliant.customer.type.ICatchFrameBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.CameraStorage;

public class ICatchCameraPlayback {
    // A file keeps its handle for as long as the camera runs.
    private static final Map<String, Integer> handles = new HashMap<>();
    private volatile boolean downloadCancelled;

    /** type: a mask of 1 (photos) and 2 (videos); 15 is all files. */
    public List<ICatchFile> listFiles(int type)
            throws IchSocketException, IchCameraModeException, IchNoSuchPathException, IchInvalidSessionException {
        if (!ICatchCameraControl.cardIn()) {
            throw new IchNoSuchPathException("no card in the camera");
        }
        List<ICatchFile> list = new ArrayList<>();
        for (File f : CameraStorage.files()) {
            int fileType = CameraStorage.isPhoto(f) ? 1 : 2;
            if ((type & fileType) != 0) {
                list.add(new ICatchFile(handle(f), fileType, f.getAbsolutePath(), f.getName(), f.length()));
            }
        }
        return list;
    }

    /** The files from index start (from 0) up to end, not included. */
    public List<ICatchFile> listFiles(int type, int start, int end, int timeoutSeconds)
            throws IchSocketException, IchCameraModeException, IchNoSuchPathException, IchInvalidSessionException,
            IchInvalidArgumentException {
        if (start < 0 || end < start) {
            throw new IchInvalidArgumentException("no range " + start + " to " + end);
        }
        List<ICatchFile> all = listFiles(type);
        return new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(end, all.size())));
    }

    public int getFileCount()
            throws IchSocketException, IchCameraModeException, IchNoSuchPathException, IchInvalidSessionException {
        return listFiles(15).size();
    }

    public boolean deleteFile(ICatchFile file) {
        File f = find(file);
        return f != null && f.delete();
    }

    /** Copies the file to path in chunks, so that the copy grows as it would over the air. */
    public boolean downloadFile(ICatchFile file, String path) {
        File f = find(file);
        if (f == null) {
            return false;
        }
        downloadCancelled = false;
        byte[] chunk = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(f); OutputStream out = new FileOutputStream(path)) {
            int n;
            while ((n = in.read(chunk)) > 0) {
                if (downloadCancelled) {
                    return false;
                }
                out.write(chunk, 0, n);
                out.flush();
                Thread.sleep(20);
            }
            return true;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean cancelFileDownload()
            throws IchSocketException, IchCameraModeException, IchInvalidSessionException, IchDeviceException {
        downloadCancelled = true;
        return true;
    }

    /** JPEG bytes, at most 160 wide. */
    public ICatchFrameBuffer getThumbnail(ICatchFile file) {
        return jpeg(file, 160);
    }

    /** JPEG bytes, at most 1280 wide. */
    public ICatchFrameBuffer getQuickview(ICatchFile file) {
        return jpeg(file, 1280);
    }

    private static ICatchFrameBuffer jpeg(ICatchFile file, int maxWidth) {
        File f = find(file);
        if (f == null) {
            return null;
        }
        try {
            byte[] bytes = CameraStorage.thumbnail(f, maxWidth);
            ICatchFrameBuffer buffer = new ICatchFrameBuffer(0);
            buffer.setBuffer(bytes);
            buffer.setFrameSize(bytes.length);
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The camera's file that file names, or null. */
    private static File find(ICatchFile file) {
        for (File f : CameraStorage.files()) {
            if (f.getAbsolutePath().equals(file.getFilePath())) {
                return f;
            }
        }
        return null;
    }

    private static synchronized int handle(File f) {
        Integer h = handles.get(f.getName());
        if (h == null) {
            h = handles.size() + 1;
            handles.put(f.getName(), h);
        }
        return h;
    }
}
