/*
 * Fetches web content from a server onto local disk in three ways: file by file with an optional
 * MD5 check, as one folder archive that is unpacked in place, or as the same archive with a
 * progress dialog, resumable transfer and user-driven retry. The per-file path loops over manifest
 * entries and calls download for each. Both archive paths build the archive URL by appending
 * ".zip" to the folder URL, save it as temp_download.zip inside the download folder, unzip it
 * there and then delete it. The dialog path shares the static mainHandler to create and update the
 * dialog on the main thread, while the transfer and unzip run on a new background thread.
 */
package com.fenterio.chcp.main.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenterio.chcp.main.model.ManifestFile;
import com.fenterio.chcp.main.updater.ActivityManager;
import com.fenterio.chcp.main.utils.FilesUtility;
import com.fenterio.chcp.main.utils.MD5;
import com.fenterio.chcp.main.utils.Paths;
import com.fenterio.chcp.main.utils.URLConnectionHelper;
import com.fenterio.chcp.main.utils.URLUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

/**
 * Network utility that downloads required files.
 *
 * All downloaded files are immediately saved on disk.
 */
public class FileDownloader {

    /**
     * Log tag for the dialog-driven path; download writes its own log line under "CHCP".
     */
    private static final String TAG = "FileDownloader";

    // 用于在主线程更新 UI
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Buffer length for the resumable download and unzip loops; download uses its own 1024-byte
     * buffer.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Download each of the given manifest files from the content folder into the download folder.
     *
     * @param downloadFolder Path to the folder, where [files] will be downloaded and saved
     * @param contentFolderUrl Full url to web content folder root
     * @param files A list of manifest files to download
     *
     * @throws Exception
     */

    public static void downloadFiles_old(final String downloadFolder, final String contentFolderUrl, final List<ManifestFile> files, final Map<String, String> requestHeaders) throws Exception
    {
        // Each file is fetched in manifest order; the first failure throws out of the loop, so
        // later files are skipped and files already written stay on disk.
        for (ManifestFile file : files)
        {
            // The remote URL and the local path are both derived from the same manifest name, so
            // the folder layout on disk mirrors the server layout; file.hash becomes the MD5 to
            // verify.
            download(URLUtility.construct(contentFolderUrl, file.name), Paths.get(downloadFolder, file.name), file.hash, requestHeaders);
        }
    }

    /**
     * Expects the whole content folder to be served as one archive at the folder URL plus ".zip";
     * for a folder URL ending in /content the request goes to /content.zip.
     */
    public static void downloadFiles(final String downloadFolder, final String contentFolderUrl, final List<ManifestFile> files, final Map<String, String> requestHeaders) throws Exception {

            // The files argument does not shape the request; only the folder URL does.
            String zipUrl = contentFolderUrl + ".zip";

            // 下载 ZIP 到临时文件
            String zipPath = downloadFolder + File.separator + "temp_download.zip";
            // A null checksum skips MD5 verification; download deletes any leftover
            // temp_download.zip before writing a new one.
            download(zipUrl, zipPath, null, requestHeaders);

            // 解压 ZIP
            unzip(zipPath, downloadFolder);

            // 删除临时 ZIP
            new File(zipPath).delete();
    }



    /**
     * 下载文件并在弹框显示进度条
     * 
     * @param activity Activity 上下文
     * @param downloadFolder 下载目标文件夹
     * @param contentFolderUrl 内容文件夹 URL
     * @param files 需要下载的文件列表
     * @param requestHeaders 请求头
     * @param listener 下载监听器
     */
    public static void downloadFilesWithProgress(
            final android.app.Activity activity,
            final String downloadFolder,
            final String contentFolderUrl,
            final List<ManifestFile> files,
            final Map<String, String> requestHeaders,
            final DownloadProgressListener listener) {
        
        // Single-element arrays let the anonymous listener and runnables change shared values that
        // Java requires to be effectively final; retryCount goes up by one per user retry and
        // starts at 0 for the first attempt.
        final int[] retryCount = {0}; // 重试次数
        
        // 创建或复用已存在的进度对话框
        final DownloadProgressDialog[] progressDialog = {null};
        // A dialog held by ActivityManager is reused, so repeated calls and retries all report
        // into one dialog instead of stacking new ones.
        progressDialog[0] = ActivityManager.getProgressDialog();
        if (progressDialog[0] != null) {
            android.util.Log.d(TAG, "复用已存在的弹框");
        } else {
            android.util.Log.d(TAG, "创建新弹框");
        }
        
        // 创建下载任务
        final Runnable[] startDownload = {null};
        
        // 创建通用监听器
        DownloadProgressDialog.DownloadProgressListener dialogListener = new DownloadProgressDialog.DownloadProgressListener() {
            // Progress reports only reach the log here; the outer listener's onProgressChanged is
            // never called by this code.
            @Override
            public void onProgressChanged(int percent, String message) {
                android.util.Log.d(TAG, "进度: " + percent + "% - " + message);
            }
            
            // Forwards success to the caller's listener, if one was given.
            @Override
            public void onDownloadComplete() {
                android.util.Log.d(TAG, "下载完成");
                if (listener != null) {
                    listener.onDownloadComplete();
                }
            }
            
            // Forwards a failure reported by the dialog to the caller's listener; the background
            // thread also notifies that listener directly once retries run out.
            @Override
            public void onDownloadFailed(String error) {
                android.util.Log.e(TAG, "下载失败: " + error);
                if (listener != null) {
                    listener.onDownloadFailed(error);
                }
            }
            
            // Runs the whole sequence again on the same dialog; startDownload[0] is assigned
            // before the first run, so it is never null when a retry arrives.
            @Override
            public void onRetry() {
                android.util.Log.d(TAG, "用户点击重试，重新开始下载");
                retryCount[0]++;
                // 重新开始下载（使用同一个对话框）
                startDownload[0].run();
            }
        };
        
        // 定义下载任务
        startDownload[0] = new Runnable() {
            // Each run hops to the main thread first, because the dialog must be created and wired
            // there, and only then starts a worker thread for network and disk work.
            @Override
            public void run() {
                // 在主线程显示并更新对话框
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is created lazily on the first run and kept in
                        // progressDialog[0] so later retries find it.
                        if (progressDialog[0] == null) {
                            android.util.Log.d(TAG, "弹框为null，创建新弹框");
                            progressDialog[0] = new DownloadProgressDialog(activity, dialogListener);
                        } else {
                            android.util.Log.d(TAG, "复用已存在的弹框，更新 listener");
                            // Swapping in this call's listener routes callbacks of a reused dialog
                            // to the current caller rather than to an earlier one.
                            progressDialog[0].setListener(dialogListener);
                        }
                    
                    // 在后台线程下载
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Order matters: transfer into the archive, mark 95 percent, unzip,
                            // delete the archive, then report completion; any exception in a step
                            // skips the steps after it.
                            try {
                                // Same naming as downloadFiles, so both archive paths use one
                                // archive file in the download folder.
                                final String zipUrl = contentFolderUrl + ".zip";
                                final String zipPath = downloadFolder + File.separator + "temp_download.zip";
                                
                                android.util.Log.d(TAG, "开始下载: " + zipUrl);
                                
                                // 下载整个zip
                                    downloadWithProgress(zipUrl, zipPath, requestHeaders, progressDialog[0]);
                                    
                                    android.util.Log.d(TAG, "下载完成，开始解压");
                                    
                                    // 更新解压状态
                                    progressDialog[0].updateProgress(95, "正在解压文件...", "");
                                    
                                    // 解压
                                    unzip(zipPath, downloadFolder);
                                    android.util.Log.d(TAG, "解压完成");
                                    
                                    // 删除临时zip
                                    new File(zipPath).delete();
                                    android.util.Log.d(TAG, "临时文件已删除");
                                    
                                    // 直接显示下载完成UI
                                    android.util.Log.d(TAG, "调用 downloadComplete()");
                                    progressDialog[0].downloadComplete();
                                
                                } catch (Exception e) {
                                    // Turns the exception type into a user-facing message; the
                                    // dialog shows it and offers retry.
                                    android.util.Log.e(TAG, "下载失败", e);
                                    
                                    // 判断错误类型
                                    String errorMessage = "网络连接不稳定，请检查网络后重试";
                                    
                                    if (e instanceof UnknownHostException) {
                                        android.util.Log.w(TAG, "DNS解析失败，可能没有网络");
                                        errorMessage = "网络不可用，请检查网络后重试";
                                    } else if (e instanceof ConnectException) {
                                        android.util.Log.w(TAG, "连接异常，网络不可达");
                                        errorMessage = "无法连接服务器，请检查网络后重试";
                                    } else if (e instanceof SocketException) {
                                        android.util.Log.w(TAG, "Socket异常，可能是网络波动或服务器断开");
                                    } else if (e instanceof SocketTimeoutException) {
                                        android.util.Log.w(TAG, "超时异常，网络响应过慢");
                                    } else if (e instanceof IOException) {
                                        android.util.Log.w(TAG, "IO异常: " + e.getMessage());
                                    }
                                    
                                    // The dialog always learns of the failure; whether it offers
                                    // another retry is decided inside the dialog.
                                    progressDialog[0].downloadFailed(errorMessage);
                                    
                                    // The caller is told only after retryCount reaches MAX_RETRY;
                                    // with a limit of 3, failures of the first three attempts stay
                                    // inside the dialog and the failure after the third retry is
                                    // reported.
                                    if (retryCount[0] >= DownloadProgressDialog.MAX_RETRY && listener != null) {
                                        listener.onDownloadFailed(errorMessage);
                                    }
                                }
                            }
                        
                    }).start();
                    }
                });
            }
        };
        
        // 直接开始下载
        startDownload[0].run();
    }
    
    /**
     * 下载文件并更新进度（同步方法）
     */
    private static void downloadWithProgress(
            String url,
            String savePath,
            Map<String, String> requestHeaders,
            final DownloadProgressDialog progressDialog) throws Exception {
        
        // The final file appears only when the transfer completes; bytes land in savePath plus
        // ".temp" until then, for example temp_download.zip.temp.
        File file = new File(savePath);
        File tempFile = new File(savePath + ".temp");
        
        android.util.Log.d(TAG, "下载路径: " + savePath);
        android.util.Log.d(TAG, "临时文件路径: " + tempFile.getAbsolutePath());
        android.util.Log.d(TAG, "临时文件是否存在: " + tempFile.exists());
        android.util.Log.d(TAG, "正式文件是否存在: " + file.exists());
        
        // 检查是否有未完成的下载
        long startPos = 0;
        // The length of a leftover temp file is taken as the number of bytes already received, and
        // the transfer resumes from there.
        if (tempFile.exists()) {
            startPos = tempFile.length();
            android.util.Log.d(TAG, "发现未完成的下载，从 " + startPos + " 字节继续");
        } else {
            android.util.Log.d(TAG, "没有未完成的下载，从头开始");
        }
        
        HttpURLConnection connection = null;
        InputStream input = null;
        RandomAccessFile output = null;
        
        try {
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
            
            // 设置请求头
            if (requestHeaders != null) {
                for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            
            // 设置断点续传
            if (startPos > 0) {
                // Asks for everything from startPos to the end, for example "bytes=5242880-" after
                // 5 MB.
                connection.setRequestProperty("Range", "bytes=" + startPos + "-");
            }
            
            // Connect timeout 30 s, read timeout 60 s; a stall past either ends in
            // SocketTimeoutException and reaches the caller's catch.
            connection.setConnectTimeout(30000);  // 30秒连接超时
            connection.setReadTimeout(60000);     // 60秒读取超时
            connection.setRequestMethod("GET");
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            // 206 means the server honored the Range header and sends only the remainder.
            boolean isResume = (responseCode == HttpURLConnection.HTTP_PARTIAL);
            
            // Any status other than 200 or 206 aborts with the code in the message; the temp file
            // is left as it was.
            if (responseCode != HttpURLConnection.HTTP_OK && !isResume) {
                throw new Exception("下载失败，响应码: " + responseCode);
            }
            
            // 服务器忽略 Range 返回完整内容时，从头写入
            if (!isResume) {
                // A 200 reply carries the whole body, so writing restarts at byte 0 even if a temp
                // file existed.
                startPos = 0;
            }
            
            // 获取文件总大小
            long totalSize = getTotalSize(connection, isResume);
            
            // 如果是断点续传且无法获取总大小，估算总大小
            if (totalSize <= 0 && startPos > 0) {
                // Using the resume point as a floor keeps the percent division below from dividing
                // by zero; the first update then shows 100 percent.
                totalSize = startPos;  // 至少需要这么大
            }
            
            // 在开始下载时，立即显示当前进度（断点续传时）
            if (startPos > 0) {
                // Example: 5 MB already on disk out of 20 MB gives 5242880 * 100 / 20971520 = 25
                // percent.
                int currentPercent = (int) (startPos * 100 / totalSize);
                String currentMessage = "继续下载  " + formatSize(startPos) + " / " + formatSize(totalSize);
                progressDialog.updateProgress(currentPercent, currentMessage, "0 B/s");
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            
            // 打开输入流
            input = connection.getInputStream();
            
            // 打开输出流（追加模式），下载目录不存在时先创建；从头下载时清掉旧的临时内容
            FilesUtility.ensureDirectoryExists(tempFile.getParentFile());
            // Mode "rw" opens without truncating; seek plus setLength cut anything past startPos,
            // so a 200 reply (startPos 0) empties stale content before the new body is written.
            output = new RandomAccessFile(tempFile, "rw");
            output.seek(startPos);
            output.setLength(startPos);
            
            android.util.Log.d(TAG, "开始写入临时文件: " + tempFile.getAbsolutePath());
            android.util.Log.d(TAG, "临时文件父目录: " + tempFile.getParent());
            android.util.Log.d(TAG, "父目录是否存在: " + new File(tempFile.getParent()).exists());
            
            // 下载数据
            byte[] buffer = new byte[BUFFER_SIZE];
            // Counting from startPos makes percentages and sizes describe the whole file, not just
            // this session.
            long downloaded = startPos;  // 包含已下载的部分
            int bytesRead;
            long lastUpdateTime = 0;
            long lastSpeed = 0;
            // Starts at -1 so that the first chunk always differs and triggers an update.
            int lastPercent = -1;  // 记录上次更新的百分比
            
            // 速度计算基准线
            long speedBaseDownloaded = startPos;  // 速度计算基准
            // Speed is measured over a moving window that starts at the resume point, so resumed
            // bytes do not inflate the first speed value.
            long speedBaseTime = System.currentTimeMillis();  // 速度计算基准
            
            // Each chunk is written straight to disk, so an interruption leaves a temp file that a
            // later call can resume.
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
                downloaded += bytesRead;
                
                // 计算进度百分比
                int percent = totalSize > 0 ? (int) (downloaded * 100 / totalSize) : -1;
                
                // 检查是否需要更新：每200ms或者百分比变化
                long currentTime = System.currentTimeMillis();
                // Updates are limited to at most one every 200 ms unless the whole percent
                // changes; lastUpdateTime starts at 0, so the first chunk always updates.
                boolean shouldUpdate = (currentTime - lastUpdateTime > 200) || (percent != lastPercent);
                
                if (shouldUpdate) {
                    long speedElapsed = currentTime - speedBaseTime;
                    // Speed is recomputed only after at least 500 ms; example: 614400 bytes in 600
                    // ms gives 1024000 B/s, shown as "1000.00 KB/s"; between recomputations the
                    // last value is shown again.
                    if (speedElapsed >= 500) {  // 每500ms重新计算一次速度
                        // 基于从speedBase到当前下载的字节数计算速度
                        lastSpeed = (long) ((downloaded - speedBaseDownloaded) * 1000.0 / speedElapsed);
                        // 更新速度计算基准
                        speedBaseDownloaded = downloaded;
                        speedBaseTime = currentTime;
                    }
                    
                    // 格式化速度显示
                    String speedText = formatSize(lastSpeed) + "/s";
                    
                    // 构建进度信息
                    String progress = "正在下载  " + formatSize(downloaded) + " / " + formatSize(totalSize);
                    
                    // With an unknown size, percent is -1 and is passed to the dialog as is.
                    progressDialog.updateProgress(percent, progress, speedText);
                    
                    // 每10%输出一次日志
                    if (percent % 10 == 0 && percent != lastPercent) {
                        android.util.Log.d(TAG, "下载中 - 临时文件是否存在: " + tempFile.exists() + ", 大小: " + (tempFile.exists() ? tempFile.length() : 0));
                    }
                    
                    lastUpdateTime = currentTime;
                    lastPercent = percent;
                }
            }
            
            // Streams are closed before the rename so every byte is on disk first; the finally
            // block closes them again.
            output.close();
            input.close();
            connection.disconnect();
            
            android.util.Log.d(TAG, "下载完成，临时文件大小: " + tempFile.length());
            
            // 下载完成，重命名临时文件为正式文件
            android.util.Log.d(TAG, "开始重命名: " + tempFile.getAbsolutePath() + " -> " + file.getAbsolutePath());
            // On rename failure the temp file stays and an exception is thrown, so the dialog
            // shows a failure and a retry resumes from that temp file.
            if (!tempFile.renameTo(file)) {
                android.util.Log.e(TAG, "文件重命名失败！");
                throw new Exception("文件保存失败");
            }
            android.util.Log.d(TAG, "文件重命名成功");
            
        } finally {
            // Runs on success and failure alike, releasing the stream, file handle and connection;
            // close errors are only printed so they do not hide the original exception.
            android.util.Log.d(TAG, "finally - 临时文件是否存在: " + tempFile.exists());
            android.util.Log.d(TAG, "finally - 临时文件大小: " + (tempFile.exists() ? tempFile.length() : 0));
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    /**
     * 获取文件总大小
     */
    private static long getTotalSize(HttpURLConnection connection, boolean isResume) {
        // For a 206 reply the full size comes from Content-Range; example: "bytes 100-999/1000"
        // yields 1000.
        if (isResume) {
            // 从 Content-Range 获取总大小
            String contentRange = connection.getHeaderField("Content-Range");
            if (contentRange != null) {
                // 格式: bytes startPos-endPos/totalSize
                int lastSlash = contentRange.lastIndexOf('/');
                // Requires a slash after the first character before parsing the text after it.
                if (lastSlash > 0) {
                    String totalSizeStr = contentRange.substring(lastSlash + 1);
                    return Long.parseLong(totalSizeStr);
                }
            }
        }
        
        // 从 Content-Length 获取
        String contentLength = connection.getHeaderField("Content-Length");
        if (contentLength != null) {
            return Long.parseLong(contentLength);
        }
        
        // Last resort; HttpURLConnection returns -1 when the length is unknown.
        return connection.getContentLength();
    }
    
    /**
     * 格式化文件大小
     */
    private static String formatSize(long bytes) {
        // Binary units with two decimals; example: 1536 gives "1.50 KB" and 1023 gives "1023 B";
        // String.format uses the default locale, so the decimal mark may differ.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.2f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * 解压 ZIP 文件到指定目录
     * 
     * @param zipFilePath ZIP 文件路径
     * @param destDirectory 目标目录
     */
    private static void unzip(String zipFilePath, String destDirectory) throws IOException {
        java.io.FileOutputStream outputStream = null;
        java.util.zip.ZipInputStream zipIn = null;
        
        try {
            // Entries are read one at a time in stream order; each is written fully before the
            // next is opened.
            zipIn = new java.util.zip.ZipInputStream(new java.io.FileInputStream(zipFilePath));
            java.util.zip.ZipEntry entry = zipIn.getNextEntry();
            
            while (entry != null) {
                String filePath = entry.getName();
                
                // 去掉 ZIP 内部的根目录（如 www/）
                if (filePath.startsWith("www/")) {
                    filePath = filePath.substring(4); // 去掉 "www/"
                } else if (filePath.startsWith("www")) {
                    filePath = filePath.substring(3); // 去掉 "www"
                }
                
                // 跳过空路径
                if (filePath.isEmpty() || filePath.equals("/")) {
                    zipIn.closeEntry();
                    entry = zipIn.getNextEntry();
                    continue;
                }
                
                // 防止路径遍历攻击
                java.io.File targetFile = new java.io.File(destDirectory, filePath);
                String canonicalPath = targetFile.getCanonicalPath();
                String canonicalDestDir = new java.io.File(destDirectory).getCanonicalPath();
                
                // Appending the separator stops a sibling such as dest2 from passing as a child of
                // dest; the destination itself is allowed.
                if (!canonicalPath.startsWith(canonicalDestDir + java.io.File.separator) && 
                    !canonicalPath.equals(canonicalDestDir)) {
                    // Throwing stops the whole unpack; entries written before this one stay on
                    // disk.
                    throw new IOException("非法的 ZIP 条目: " + filePath);
                }
                
                if (!entry.isDirectory()) {
                    // 确保父目录存在
                    java.io.File parentDir = targetFile.getParentFile();
                    // Archives may omit directory entries, so parent folders are created on demand
                    // before each file.
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    
                    // 写入文件
                    outputStream = new java.io.FileOutputStream(targetFile);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    // The entry stream returns -1 at the end of the current entry, ending this
                    // loop without consuming the next entry.
                    while ((read = zipIn.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.close();
                } else {
                    // Directory entries only create the folder; no data is read for them.
                    targetFile.mkdirs();
                }
                
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } finally {
            // Close errors are ignored so a failure during unpacking is not replaced by a cleanup
            // error.
            if (zipIn != null) {
                try {
                    zipIn.close();
                } catch (Exception e) {
                    // 忽略
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // 忽略
                }
            }
        }
    }
    
    /**
     * 下载监听器接口
     */
    public interface DownloadProgressListener {
        /**
         * 下载进度变化
         * @param percent 百分比 0-100
         * @param message 显示信息
         */
        void onProgressChanged(int percent, String message);
        
        /**
         * 下载完成
         */
        void onDownloadComplete();
        
        /**
         * 下载失败
         * @param error 错误信息
         */
        void onDownloadFailed(String error);
        
        /**
         * 请求重试
         */
        void onRetry();
    }

    /**
     * Downloads a file from [urlFrom] into [filePath].
     * MD5 of that file is calculated along the way and compared to [checkSum], if one is given.
     *
     * If something goes wrong during the download, or the MD5 differs - exception is thrown.
     *
     * @param urlFrom   full URL to file on server
     * @param filePath  local path, where downloaded file will be saved
     * @param checkSum  MD5 checksum of file on server
     *
     * @throws Exception
     */
    public static void download(final String urlFrom, final String filePath, final String checkSum, final Map<String, String> requestHeaders) throws Exception
    {
        // Synchronous; the caller's thread blocks until the whole file is written and checked.
        Log.d("CHCP", "Loading file: " + urlFrom);

        // The hash is fed the same chunks that go to disk, so no second read of the file is
        // needed.
        MD5 md5 = new MD5();
        File file = new File(filePath);
        // Any old copy is removed and the parent folder created before the connection opens, so a
        // failed request leaves no stale file.
        FilesUtility.delete(file);
        FilesUtility.ensureDirectoryExists(file.getParentFile());

        // Request headers are applied by URLConnectionHelper; connection.getInputStream triggers
        // the request and throws on connection errors.
        URLConnection connection = URLConnectionHelper.createConnectionToURL(urlFrom, requestHeaders);

        InputStream inputStream = new BufferedInputStream(connection.getInputStream());
        // false means overwrite, never append.
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(filePath, false));

        try {
            byte[] data = new byte[1024];
            int chunkSize;
            while ((chunkSize = inputStream.read(data)) != -1)
            {
                outputStream.write(data, 0, chunkSize);
                // Only the first chunkSize bytes of the buffer are hashed, matching what was
                // written.
                md5.write(data, chunkSize);
            }

            // Flushing before close makes sure buffered bytes reach the file while exceptions can
            // still propagate from the try.
            outputStream.flush();
        } finally {
            outputStream.close();
            inputStream.close();
        }

        // The check runs only after the streams are closed; a mismatch throws but leaves the
        // downloaded file on disk, and the comparison is exact, including letter case.
        if (checkSum != null && !checkSum.equals(md5.calculateHash())) {
            throw new IOException("File " + urlFrom + " does not match its checksum " + checkSum);
        }
    }
}
