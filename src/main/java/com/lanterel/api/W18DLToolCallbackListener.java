package com.lanterel.api;

/**
 * Download results. name is always the downloaded file's local name.
 */
public interface W18DLToolCallbackListener {
	void downloadStartRtn(String name);

	/** path: where the file was saved. */
	void downloadSuccessRtn(String name, String path);

	void downloadFailRtn(String name);

	/** progress: 0 to 1. */
	void downloadProgressRtn(String name, float progress);

	/** bytes since the last report, about one second earlier. */
	void downloadSpeedRtn(String name, long speed);

	void downloadCancelRtn(String name);
}
