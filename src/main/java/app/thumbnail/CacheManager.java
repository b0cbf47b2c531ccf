/*
 * Caches thumbnail results on disk and in memory, and runs ThumbnailTask jobs on a pool of three
 * threads. Each start method builds a task, adds it to runningTasks and submits it. The task
 * reports back through taskListener, which on success adds it to cacheRecords, appends a line to
 * the cache file and broadcasts its JSON through the DeviceController. Tasks are matched by name
 * plus width and height, both to skip a start while one is running and in findRecord. On
 * construction the cache file is either created or reloaded, and a malformed file is wiped through
 * clearCache.
 */
package app.thumbnail;

import app.camera.DeviceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheManager {
    private final String tag = "XFExtTool";
    private final String cacheDirName = "cache";
    private final String cacheFileName = "xf.cache";
    public DeviceController toolUtil;
    /**
     * Tasks submitted but not yet finished, newest first; every listener outcome removes its task,
     * and clearCache refuses to run while any remain.
     */
    private List runningTasks;
    private ExecutorService executor;
    private String cacheDir;
    private File cacheFile;
    /**
     * In-memory copy of the cache file's records, in file order; findRecord scans it and onDone
     * appends to it.
     */
    private List cacheRecords;
    private final int poolSize = 3;
    /**
     * Shared by every task this class starts; each outcome ends with the task leaving
     * runningTasks, so the same key can then be started again.
     */
    private ThumbnailListener taskListener = new ThumbnailListener() {
        // Broadcasts dupTask rather than task, and neither records nor persists anything.
        @Override
         public void onDuplicate(ThumbnailTask task, ThumbnailTask dupTask) {
            notifyToolUtil(dupTask);
            synchronized (runningTasks) {
                runningTasks.remove(task);
            }
        }

        // Order is memory record, file line, broadcast, then removal from the running list, so by
        // the time isRunning stops reporting this key, findRecord can already see it.
        @Override
         public void onDone(ThumbnailTask task) {
            cacheRecords.add(task);
            appendRecord(task);
            notifyToolUtil(task);
            synchronized (runningTasks) {
                runningTasks.remove(task);
            }
        }

        // A failed task is only dropped from the running list; nothing is cached or broadcast, so
        // a later start for the same key runs again.
        @Override
         public void onFailed(ThumbnailTask task) {
            synchronized (runningTasks) {
                runningTasks.remove(task);
            }
        }
    };

    public CacheManager(DeviceController toolUtil) {
        Logger.log(tag);
        this.toolUtil = toolUtil;
        // The synchronized wrapper guards single calls; the loops in isRunning and the start
        // methods still lock on the list explicitly.
        this.runningTasks = Collections.synchronizedList(new LinkedList());
        // Three threads, so up to three thumbnail tasks run at once; tasks go in through submit,
        // so none is delayed.
        this.executor = Executors.newScheduledThreadPool(poolSize);
        // With rootPath R, the directory is R/cache and the cache file R/cache/xf.cache.
        this.cacheDir = toolUtil.rootPath + File.separator + cacheDirName;
        File dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        cacheFile = new File(cacheDir + File.separator + cacheFileName);
        if (!cacheFile.exists()) {
            try {
                // The list is made before createNewFile, so it exists even if creating the file
                // fails.
                this.cacheRecords = Collections.synchronizedList(new LinkedList());
                cacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // reloadCacheRecords creates the list itself when it is still null, as it is here.
            reloadCacheRecords();
        }
    }

    /**
     * Interrupts running threads and drops queued ones; the null executor makes the next start
     * method build a new pool. Always returns 0.
     */
    public int shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (runningTasks != null) {
            runningTasks.clear();
        }
        return 0;
    }

    /**
     * Each record is one appended line: the task's record string plus a tab, written as UTF-8;
     * reloadCacheRecords trims that tab off the last field.
     */
    private void appendRecord(ThumbnailTask task) {
        String record = task.toRecordString() + "\t\n";
        try (FileOutputStream fos = new FileOutputStream(cacheFile, true)) {
            fos.write(record.toString().getBytes("utf-8"));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void notifyToolUtil(ThumbnailTask task) {
        String json = task.toJsonString();
        toolUtil.broadcastJsonStr(json);
        return;
    }

    /**
     * Linear scan for the first record with the same name, width and height; returns null when
     * none matches, including when the list is empty.
     */
    public ThumbnailTask findRecord(ThumbnailTask task) {
        ThumbnailTask record = null;
        int size = cacheRecords.size();
        String name = task.getName();
        for (int i = 0; i < size; i++) {
            record = (ThumbnailTask) cacheRecords.get(i);
            if (record.getName().equals(name) && task.getWidth() == record.getWidth() && task.getHeight() == record.getHeight()) {
                return record;
            }
        }
        return null;
    }

    /**
     * Parses each line into a ThumbnailTask from five fields split on ";;" and trimmed, skipping
     * blank lines and lines under 10 characters. Example: a line with only four fields makes
     * tmpArray[4] throw inside the inner try, which stops reading and marks the file malformed.
     */
    private void reloadCacheRecords() {
        // only a malformed record leads to the cache being cleaned
        boolean reloadError = false;
        // Null only on the first load from the constructor; otherwise lines are added to the
        // existing list.
        if (this.cacheRecords == null) {
            this.cacheRecords = Collections.synchronizedList(new LinkedList());
        }
        FileReader fileReader = null;
        String[] tmpArray = null;
        BufferedReader in = null;
        try {
            fileReader = new FileReader(this.cacheFile.getPath());
            in = new BufferedReader(fileReader);
            String line = null;
            while ((line = in.readLine()) != null) {
                if (line.trim().equals("")) {
                    continue;
                }
                if (line.length() < 10) {
                    continue;
                }
                tmpArray = line.split(";;");
                ThumbnailTask task = null;
                try {
                    task = new ThumbnailTask(tmpArray[0].trim(), tmpArray[1].trim(), tmpArray[2].trim(), tmpArray[3].trim(), tmpArray[4].trim());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log(tag, "reloadCacheRecords() find error!!!");
                    reloadError = true;
                    break;
                }
                this.cacheRecords.add(task);
            }
            in.close();
            fileReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.log(tag, "reloadCacheRecords() FileNotFoundException error!!!");
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log(tag, "reloadCacheRecords() IOException error!!!");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(tag, "reloadCacheRecords() Exception error!!!");
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
            }
        }
        // From the constructor runningTasks is still empty, so clearCache is not refused here.
        if (reloadError) {
            Logger.log(tag, "reloadCacheRecords() find error now clean cache~~~");
            clearCache();
        }
    }

    /**
     * Callers that already hold the runningTasks lock re-enter it here, since Java monitors are
     * reentrant.
     */
    public boolean isRunning(String name, int width, int height) {
        boolean b = false;
        synchronized (runningTasks) {
            int size = runningTasks.size();
            for (int i = 0; i < size; i++) {
                ThumbnailTask taskItem = (ThumbnailTask) runningTasks.get(i);
                if (taskItem.getName().equals(name) && taskItem.getHeight() == height && taskItem.getWidth() == width) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    /**
     * Returns -1 without touching anything while any task is running. Otherwise deletes every file
     * directly inside the cache directory, then starts over with an empty cache file and an empty
     * record list, and returns 0.
     */
    public int clearCache() {
        if (runningTasks.size() > 0) {
            Logger.log(tag, "extool is running can not clean cache now!");
            return -1;
        }
        File[] files = new File(cacheDir).listFiles();
        int size = files.length;
        for (int i = 0; i < size; i++) {
            files[i].delete();
        }
        cacheFile = new File(cacheDir + File.separator + cacheFileName);
        if (!cacheFile.exists()) {
            try {
                cacheFile.createNewFile();
                this.cacheRecords = Collections.synchronizedList(new LinkedList());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Reached only if the cache file still exists after the deletions above.
            reloadCacheRecords();
        }
        return 0;
    }

    /**
     * The check and the add happen under one lock, so two callers cannot both start the same name
     * and size.
     */
    public void startSizedTask(int width, int height, String name, String url, String thumbUrl, String smallVideoUrl) {
        Logger.log(tag);
        synchronized (runningTasks) {
            if (!isRunning(name, width, height)) {
                ThumbnailTask task = new ThumbnailTask(this, name, url, this.cacheDir, thumbUrl, smallVideoUrl);
                task.setSize(width, height);
                task.setListener(taskListener);
                // Added at the front, so isRunning finds the newest tasks first.
                runningTasks.add(0, task);

                // Rebuilt lazily after shutdown has nulled it.
                if (executor == null) {
                    executor = Executors.newScheduledThreadPool(poolSize);
                }
                executor.submit(task);
            } else {
                Logger.log(tag, name + " exist in runnables");
            }
        }
    }

    /**
     * Uses a fixed 200 by 200 key for the running check; unlike startSizedTask, no setSize call is
     * made on the task.
     */
    public void startTask(String name, String url, String thumbUrl, String smallVideoUrl) {
        Logger.log(tag);
        int width = 200;
        int height = width;
        synchronized (runningTasks) {
            if (!isRunning(name, width, height)) {
                ThumbnailTask task = new ThumbnailTask(this, name, url, this.cacheDir, thumbUrl, smallVideoUrl);
                task.setListener(taskListener);
                runningTasks.add(0, task);

                if (executor == null) {
                    executor = Executors.newScheduledThreadPool(poolSize);
                }
                executor.submit(task);
            } else {
                Logger.log(tag, name + " exist in runnables");
            }
        }
    }

    public void startPlainTask(String name, String imgUrl) {
        Logger.log(tag);
        // Plain tasks use -1 by -1 as their key and get no thumbnail or small video URL.
        int width = -1;
        int height = -1;
        synchronized (runningTasks) {
            if (!isRunning(name, width, height)) {
                ThumbnailTask task = new ThumbnailTask(this, name, imgUrl, this.cacheDir, "", "");
                task.setSizeOnly(true);
                task.setListener(taskListener);
                runningTasks.add(0, task);

                if (executor == null) {
                    executor = Executors.newScheduledThreadPool(poolSize);
                }
                executor.submit(task);
            } else {
                Logger.log(tag, name + " exist in runnables");
            }
        }
    }
}
