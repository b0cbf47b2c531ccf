/*
 * Downloads one file described by a DownloadInfo into its save directory. It uses the camera
 * playback SDK when both a camera file and a playback handle are set, and otherwise fetches the
 * info's URL over HTTP. Both paths write into a "<name>_DLTMP" file beside the target and report
 * state codes to the listener: 103 on start, 104 and 105 for progress, 100 on success and 102 on
 * failure or cancel. On success the temporary file is renamed to a name not taken by a non-empty
 * file. SDK progress comes from a separate thread polling the temporary file's length, which
 * shares the downloading flag with downloadBySdk().
 */
package download;

import com.icatchtek.control.customer.ICatchCameraPlayback;
import com.icatchtek.control.customer.exception.IchCameraModeException;
import com.icatchtek.reliant.customer.exception.IchDeviceException;
import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;
import com.icatchtek.reliant.customer.exception.IchSocketException;
import com.icatchtek.reliant.customer.type.ICatchFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import app.log.Logger;

import org.apache.http.conn.ConnectTimeoutException;

public class DownloadTask implements Runnable{
	private DownloadInfo dlFile;
	private DownloadListener listener;
	/**
	 * Set by cancelDownload() and by every HTTP error path. downloadByHttp() resets it to false
	 * before connecting, and once it is true the read loop deletes the temporary file and stops.
	 */
	private boolean cancelled = false;
	private ICatchFile file = null;
	private ICatchCameraPlayback playback = null;
	/**
	 * True while an SDK download runs. The monitor thread clears it once the temporary file
	 * reaches the expected size, and downloadBySdk() waits for that before renaming.
	 */
	private volatile boolean downloading = false;
	/**
	 * Copied from downloadBySdk()'s local path so the monitor thread knows which file to poll.
	 */
	private String tmpPath = null;
	/**
	 * Set to this in downloadBySdk() and passed to listener callbacks from the monitor's anonymous
	 * Runnable, where this would mean the Runnable instead.
	 */
	private DownloadTask downloader = null;

	/**
	 * Once per second, turns the temporary file's length into progress and bytes per second on
	 * dlFile. Example: expected size 1000 and length 250, after a previous 100, gives progress
	 * 0.25 and 150 bytes in the last second. It must start after downloading, tmpPath and
	 * downloader are set, because the thread reads them at once.
	 */
	private void startProgressMonitor() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long tmpFileSize = 0;
				// Expected total taken from the camera file set through setFile().
				long fileSize = file.getFileSize();
				File tmpFile = new File(tmpPath);
				long lastSize = 0;
				while (downloading) {
					if (tmpFile.exists()) {
						tmpFileSize = tmpFile.length();
						long dlSizeInSec = tmpFileSize - lastSize;
						float dlProgress = tmpFileSize * 1F / fileSize;

						dlFile.setProgress(dlProgress);
						dlFile.setSizeInSec(dlSizeInSec);

						Logger.log("XFDLRunnable",
								"DL_NAME: " + dlFile.getFileName() + "\n"
										+ "[fileSize     = " + fileSize + "]\n"
										+ "[dlSizeReaded = " + tmpFileSize + "]\n"
										+ "[dlSizeInSec  = " + dlSizeInSec + "]\n"
										+ "[dlProgress   = " + dlProgress + "]");
						// downloading is checked again because it can be cleared while this
						// iteration runs, so no progress is reported after a failure.
						if (listener != null && downloading == true) {
							// progress update
							listener.onStateChanged(104,downloader);
							listener.onStateChanged(105,downloader);
						}

						// Reaching the expected size ends polling. A file that never reaches it
						// keeps the loop going until downloading is cleared elsewhere.
						if (tmpFileSize >= fileSize) {
							break;
						}
						lastSize = tmpFileSize;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Clearing the flag releases downloadBySdk()'s wait loop, which then renames the
				// file.
				downloading = false;
			}
		}).start();
	}


    public DownloadTask(DownloadInfo dlFile, DownloadListener downloadListener) {
        this.dlFile = dlFile;
        listener = downloadListener;
    }

	public void setPlayback(ICatchCameraPlayback playback) {
		this.playback = playback;
	}

	public void setFile(ICatchFile file) {
		this.file = file;
	}

	public DownloadInfo getInfo() {
		return dlFile;
	}

    @Override
    public void run() {

		// The SDK path needs both the camera file and playback; if either is missing, the HTTP
		// path uses dlFile's URL.
		if(file!=null&&playback!=null) {
			downloadBySdk();
		}else {
			downloadByHttp();
		}
	}

	/**
	 * Returns with only a log line, and no listener callback, when the save path, URL or file name
	 * is null or empty. The URL is required here even though the SDK call does not use it.
	 */
	public void downloadBySdk(){
		if(dlFile==null){
			Logger.log("XFDLRunnable","run() dlFile == null!");
			return;
		}

		if(dlFile.getSavePath()==null||"".equals(dlFile.getSavePath())){
			Logger.log("XFDLRunnable","run() dlFile path is null!");
			return;
		}

		if(dlFile.getUrl()==null||"".equals(dlFile.getUrl())){
			Logger.log("XFDLRunnable","run() dlFile url is null!");
			return;
		}

		if(dlFile.getFileName()==null||"".equals(dlFile.getFileName())){
			Logger.log("XFDLRunnable","run() dlFile DL_NAME is null!");
			return;
		}

		String fileDirPath = dlFile.getSavePath();
		File filesDir = new File(fileDirPath);
		if(!filesDir.exists()){
			filesDir.mkdirs();// 建立资源文件夹
		}
		// Example: "clip.mp4_DLTMP" in the save directory. An existing temporary file is kept as
		// is.
		String tmpPath = fileDirPath + File.separator + dlFile.getFileName() + "_DLTMP";
		File tmpFile = new File(tmpPath);
		if (!tmpFile.exists()) {
			if (!tmpFile.getParentFile().exists())
				tmpFile.getParentFile().mkdirs();
			try {
				tmpFile.createNewFile();
			} catch (IOException e1) {
				Logger.log("XFDLRunnable", "run() create tmp file null!");
				e1.printStackTrace();
				return ;
			}
		}

		if (listener != null) {
			listener.onStateChanged(103, this);
		}
		Logger.log("XFDLRunnable", "runLY() before start download ~~~ name:"+dlFile.getFileName());


		boolean ret = false;
		// These three must be set before startProgressMonitor(), whose thread reads them
		// immediately.
		downloading = true;
		this.tmpPath = tmpPath;
		downloader = this;

		startProgressMonitor();
		try {
			// Any exception leaves ret false and leads to the failure branch.
			ret = playback.downloadFile(file,tmpPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.log("XFDLRunnable", "runLY() before start download end ~~~ name:"+dlFile.getFileName()+" ret:"+ret);
		if (ret){
			// Waits in 200 ms steps until the monitor thread sees the full size and clears
			// downloading.
			while (downloading){
				Logger.log("XFDLRunnable", "runLY() before start download end ~~~ name:"+dlFile.getFileName()+" ret:"+ret+" now wait progress thread~~");
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			String fileName = dlFile.getFileName();
			String filePath = dlFile.getSavePath() + File.separator + fileName;
			//check exists file
			File file = new File(filePath);
			// If "clip.mp4" exists and is non-empty, the loop tries "clip(1).mp4", "clip(2).mp4"
			// and so on until a name has no file or only an empty one. Splitting at the last dot
			// turns "a.b.mp4" into "a.b(1).mp4"; a name with no dot gets "(n)" appended.
			if (file.exists()&&file.length()>0){
				String preName = fileName;
				String endName = "";
				if (fileName.contains(".")){
					preName = fileName.substring(0,fileName.lastIndexOf("."));
					endName = fileName.substring(fileName.lastIndexOf("."));
				}
				Logger.log("XFDLRunnable", "need rename -- pre: "+preName+" end:"+endName);

				int index = 1;
				String renameFile = preName+ "("+index+")"+endName;
				while (true){
					renameFile = preName+ "("+index+")"+endName;
					filePath = dlFile.getSavePath() + File.separator + renameFile;
					file = new File(filePath);
					if (file != null&&file.exists()&&file.length()>0){
						Logger.log("XFDLRunnable", "need rename -- find exists file "+renameFile+" is exists!!!");
					}else {//有一个没有重复的文件名就跳出循环
						break;
					}
					index++;
				}
				Logger.log("XFDLRunnable", "need rename -- find "+renameFile+" is ok!!!");

			}
			// The chosen name is recorded on dlFile before the rename.
			dlFile.setFilePath(filePath);
			//下载完成改名
			tmpFile.renameTo(new File(filePath));
			listener.onStateChanged(100,this);// 通知监听器下载成功
		}else{
			// Clearing the flag also stops the monitor thread before the failure is reported.
			downloading = false;
			listener.onStateChanged(102,this);
		}
	}

    /**
     * Uses the same validation and temporary-file setup as the SDK path, then streams the URL body
     * into the temporary file in 4 KiB reads.
     */
    public void downloadByHttp(){
    	if(dlFile==null){
    		Logger.log("XFDLRunnable","run() dlFile == null!");
    		return ;
    	}
    	
    	if(dlFile.getSavePath()==null||"".equals(dlFile.getSavePath())){
    		Logger.log("XFDLRunnable","run() dlFile path is null!");
    		return ;
    	}
    	
    	if(dlFile.getUrl()==null||"".equals(dlFile.getUrl())){
    		Logger.log("XFDLRunnable","run() dlFile url is null!");
    		return ;
    	}
    	
		if(dlFile.getFileName()==null||"".equals(dlFile.getFileName())){
			Logger.log("XFDLRunnable","run() dlFile DL_NAME is null!");
			return ;
		}

		String fileDirPath = dlFile.getSavePath();
		File filesDir = new File(fileDirPath);
		if(!filesDir.exists()){
			filesDir.mkdirs();// 建立资源文件夹
		}
		String tmpPath = fileDirPath + File.separator + dlFile.getFileName() + "_DLTMP";
		File tmpFile = new File(tmpPath);
		if (!tmpFile.exists()) {
			if (!tmpFile.getParentFile().exists())
				tmpFile.getParentFile().mkdirs();
			try {
				tmpFile.createNewFile();
			} catch (IOException e1) {
				Logger.log("XFDLRunnable", "run() create tmp file null!");
				e1.printStackTrace();
				return ;
			}
		}

    	if (listener != null) {
			listener.onStateChanged(103, this);
		}
    	
    	// Reset so that an earlier cancel or error on this task does not stop a new download at
    	// once.
    	cancelled = false;
    	
        FileOutputStream output = null;
        InputStream input = null;
        HttpURLConnection connection = null;
        
        try {
        	connection = (HttpURLConnection)(new URL(dlFile.getUrl()).openConnection());
	        // Opening the stream truncates any leftover temporary file, so writing restarts at
	        // byte 0, matching the range header below.
	        output = new FileOutputStream(tmpFile);

	        connection.setRequestProperty("User-Agent", "NetFox");
			// Requests the whole body from offset 0. Connection waits up to 2 s and each read up
			// to 5 s; a timeout is caught below as SocketTimeoutException.
			connection.setRequestProperty("RANGE", "bytes=0-");
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(5000);
						
			input = connection.getInputStream();
			long fileSize = connection.getContentLength();

			// getContentLength gives -1 when the server sends no length, so the size known to
			// dlFile is used instead. With no positive size, progress could not be computed, so
			// the download is reported as failed.
			if (fileSize <= 0) {
				Logger.log("XFDLRunnable", "httpConnection.getContentLength() fileSize = " + fileSize + "  filename = " + dlFile.getFileName());
				fileSize = dlFile.getFileSize();
				Logger.log("XFDLRunnable", "dlFile.getFile_Size = " + dlFile.getFileSize() + "  filename = " + dlFile.getFileName());
				if (fileSize <= 0) {
					cleanupCancelled(tmpFile);
					return;
				}
			}

			byte data[] = new byte[1024 * 4];
			long dlSize = 0;
			long oldSize = 0;
			long start = System.currentTimeMillis();
			long end;
			long sub;
			int count;

			Logger.log("XFDLRunnable", "start download : " + dlFile.getUrl());
			// A cancel that arrives during connection setup stops here, before any body is read.
			if (cancelled){
				cleanupCancelled(tmpFile);
				return;
			}
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
				dlSize += count;

				end = System.currentTimeMillis();
				sub = end - start;
				// Progress is reported only after more than a second has passed, so sizeInSec is
				// the bytes read in that whole interval. Example: 300000 bytes since oldSize over
				// 1.2 s still gives 300000.
				if (sub > 1000) {
					dlFile.setProgress((dlSize * 1F / fileSize));
					dlFile.setSizeInSec(dlSize - oldSize);
					Logger.log("XFDLRunnable", "DL_NAME: " + dlFile.getFileName() + "\n"
							+ "[fileSize     = " + fileSize + "]\n"
							+ "[dlSizeReaded = " + dlSize + "]\n"
							+ "[dlSizeInSec  = " + (dlSize - oldSize) + "]\n"
							+ "[dlProgress   = " + (dlSize * 1F / fileSize) + "]");
					if (listener != null) {
						// progress update
						listener.onStateChanged(104, this);
						listener.onStateChanged(105, this);
					}
					oldSize = dlSize;
					start = end;
				}

				// Checked after each write, so a cancel takes effect within one read.
				// cleanupCancelled deletes the partial file and reports 102.
				if (cancelled) {
					cleanupCancelled(tmpFile);
					break;
				}
			}

			// After a cancelled loop the file is already deleted, so the rename must be skipped.
			if (cancelled){
				return;
			}

			String fileName = dlFile.getFileName();
			String filePath = dlFile.getSavePath() + File.separator + fileName;
			//check exists file
			File file = new File(filePath);
			if (file.exists()&&file.length()>0){
				String preName = fileName;
				String endName = "";
				if (fileName.contains(".")){
					preName = fileName.substring(0,fileName.lastIndexOf("."));
					endName = fileName.substring(fileName.lastIndexOf("."));
				}
				Logger.log("XFDLRunnable", "need rename -- pre: "+preName+" end:"+endName);

				int index = 1;
				String renameFile = preName+ "("+index+")"+endName;
				while (true){
					renameFile = preName+ "("+index+")"+endName;
					filePath = dlFile.getSavePath() + File.separator + renameFile;
					file = new File(filePath);
					if (file != null&&file.exists()&&file.length()>0){
						Logger.log("XFDLRunnable", "need rename -- find exists file "+renameFile+" is exists!!!");
					}else {//有一个没有重复的文件名就跳出循环
						break;
					}
					index++;
				}
				Logger.log("XFDLRunnable", "need rename -- find "+renameFile+" is ok!!!");

			}
			dlFile.setFilePath(filePath);
			//下载完成改名
			tmpFile.renameTo(new File(filePath));
			if (listener != null) {
				listener.onStateChanged(100,this);// 通知监听器下载成功
			}

		} catch (SocketTimeoutException e) {
			Logger.log("XFDLRunnable", "SocketTimeoutException() DL_NAME = " + dlFile.getFileName());
			cancelled = true;
			cleanupCancelled(tmpFile);
		} catch (ConnectTimeoutException e) {
			Logger.log("XFDLRunnable", "ConnectTimeoutException() DLB_NAME = " + dlFile.getFileName());
			cancelled = true;
			cleanupCancelled(tmpFile);
		} catch (Exception e) {
			Logger.log("XFDLRunnable", "other Exception() DL_NAME = " + dlFile.getFileName());
			cancelled = true;
			cleanupCancelled(tmpFile);
		} finally {
			// Runs on every exit, including the early returns above; errors while closing are
			// ignored.
			if(connection != null) {
				connection.disconnect();
			}
			if(input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if(output != null) {
				try {
					output.flush();
					output.close();
				} catch (IOException e) {
				}
			}
		}

		return;
    }

	/**
	 * Sets the cancelled flag, which only the HTTP path reads. For an SDK download it also calls
	 * the camera's cancel, since downloadBySdk() does not read the flag. Exceptions from that call
	 * are only printed.
	 */
	public void cancelDownload()
	{
		Logger.log("XFDLRunnable", "cancelDownload() DL_NAME = " + dlFile.getFileName());
		if (!cancelled) {
			cancelled = true;
		}
        if (file!=null&&playback != null){
            boolean ret = false;
            try {
                ret = playback.cancelFileDownload();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchDeviceException e) {
                e.printStackTrace();
            }
            Logger.log("XFDLRunnable", "cancelDownload() ly cancel = " + dlFile.getFileName()+" ret:"+ret);
        }
	}
    /**
     * Deletes the partial temporary file and reports code 102. It is used for cancel, a missing
     * size and every HTTP exception.
     */
    private void cleanupCancelled(File tmpFile)
    {
        Logger.log("XFDLRunnable", "cancelDownloadOpt() DL_NAME = " + dlFile.getFileName());
        if(tmpFile.exists()) {
            tmpFile.delete();
        }
        if (listener != null) {
			listener.onStateChanged(102,this);
		}
    }

}
