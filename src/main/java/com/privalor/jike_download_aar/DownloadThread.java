/*
 * Downloads one remote URL into a local file on its own thread, publishing progress into the
 * shared OneModule maps and reporting through DownloadCallback. run() first looks for a companion
 * "_jd.txt" flag file that marks a finished copy; otherwise it reads the size with HEAD, probes
 * Range support, pre-sizes the file and fetches it either in unitSize ranges or as one range.
 * download_from_url_range writes each range at its offset, adds to has_download_size and retries a
 * range on read timeout. Before each chunk and after each read, the group's entry in
 * OneModule.thread_state_map is checked for "pause" or "stop".
 */
package com.privalor.jike_download_aar;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 单个下载任务的下载线程
 */
class DownloadThread extends Thread {
    /**
     * Key of this child in the inner map of OneModule.task_process_map, and sent with every
     * callback.
     */
    public String task_id;
    /**
     * Key into OneModule.task_process_map, thread_state_map and the group's success-child count,
     * so every pause or stop check looks at the group, not this task alone.
     */
    public String task_group_id;
    /**
     * Read from some_other_params and used in logs and other_arg; stays "" when the key is
     * missing.
     */
    public String task_title = "";
    private String uri;
    private String file;
    /**
     * Marker path written only after all bytes are counted; on a later run its presence alone
     * means the local file is complete.
     */
    private String file_flag_txt;
    private HttpHeader http_header;
    /**
     * Kept as a field so the IOException handler in run can close the file it opened.
     */
    private RandomAccessFile raf;
    private String end_save_file = "";
    int limit_speed;
    /**
     * Connect timeout in milliseconds, also used as the read timeout of both HEAD probes.
     */
    private int ConnectTimeout = 20000;
    /**
     * Read timeout for range bodies: 5 * 60 * 1000 ms, i.e. five minutes between bytes.
     */
    private int ReadTimeout = 5 * 60 * 1000;
    /**
     * Chunk size for ranged downloads; replaced by the "unitSize" key of some_other_params, and
     * the 10 MiB default stays only if that key is missing.
     */
    private long unitSize = 10 * 1024 * 1024;//10M
    /**
     * Extra data attached to every callback; built once in the constructor, so
     * task_success_child_num in it is the group count at construction time.
     */
    private JSONObject other_arg = new JSONObject();
    private int task_child_num;
    private JSONObject some_other_params = new JSONObject();
    public int run_flag = 1;
    DownloadCallback DownloadCallback_obj;//对外的回调
    /**
     * One object reused for the whole run; each publish puts this same reference into the shared
     * map.
     */
    private TaskDataBean TaskDataBean_obj = new TaskDataBean();

    /**
     * some_other_params must be non-null, as getString is called on it directly.
     */
    public DownloadThread(String task_group_id, String task_id, String uri, String file, HttpHeader http_header, long unitSize, String end_save_file, int limit_speed, DownloadCallback callback, JSONObject some_other_params) {
        this.task_id = task_id;
        this.task_group_id = task_group_id;
        this.uri = uri;
        this.file = file;
        this.http_header = http_header;
        this.limit_speed = limit_speed;
        this.DownloadCallback_obj = callback;
        this.file_flag_txt = file + "_jd.txt";
        this.end_save_file = end_save_file;
        this.some_other_params = some_other_params;
        try {
            task_title = some_other_params.getString("task_title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // unitSize and task_child_num share one try, so a missing "unitSize" also leaves
        // task_child_num at 0.
        try {
            this.unitSize = some_other_params.getLong("unitSize");
            task_child_num = some_other_params.getInt("task_child_num");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            other_arg.put("end_save_file", this.end_save_file);
            other_arg.put("task_title", this.task_title);
            other_arg.put("task_child_num", task_child_num);
            other_arg.put("task_success_child_num", OneModule.get_task_success_child_num(this.task_group_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Bytes written in this run: reset at the start, rolled back when a range is retried, and
     * compared with this_file_size to decide completion.
     */
    private long has_download_size = 0;

    public long get_has_download_size() {
        return has_download_size;
    }

    public void set_has_download_size(long has_download_size) {
        this.has_download_size = has_download_size;
    }

    /**
     * Remote size from HEAD, or the local length when a finished copy is found.
     */
    long this_file_size = 0;
    @Override
    public void run() {
        OneModule.add_download_thread_run_num(1);
        super.run();
        try {
            // setFollowRedirects is static, so it applies to every HttpURLConnection in the
            // process.
            HttpURLConnection.setFollowRedirects(true);//自动重定向跳转
            // Publishes zero progress so the group map holds an entry for this task before any
            // network work.
            has_download_size = 0;
            hand_task_process();
            MyLog.d("dgw", task_id + "#" + task_title + "#unitSize:" + unitSize);
            MyLog.d("dgw", this.task_id + "#" + task_title  + "#开始启动进程:" + this.task_title  + "#" + this.task_id + "#" + this.task_group_id);
            File file = new File(this.file);
            MyLog.d("dgw", task_id + "#" + task_title + "#" + "文件存在性:#" + file.exists());
            File flag_file = new File(this.file_flag_txt);
            if (file.exists()) {//文件已存在
                if (!file.isFile()) {
                    //不是文件
                    file.delete();
                    flag_file.delete();
                } else {
                    long temp_diff = file.length();
                    MyLog.d("dgw", task_id + "#" + task_title + "#" + "之前缓存文件大小:" + temp_diff);
                    // A flag file means an earlier run counted every byte, so the local length is
                    // taken as the size and no request is made.
                    if (flag_file.exists()) {//存在下载完毕的标记文件
                        MyLog.d("dgw", task_id + "#" + task_title + "#" + "文件已存在:" + this.file);
                        has_download_size = temp_diff;
                        this_file_size = temp_diff;
                        TaskDataBean_obj.set_file_size(temp_diff);
                        hand_task_process_over();
                        OneModule.add_task_success_child_num(task_group_id, 1);
                        OneModule.diff_download_thread_run_num(1);
                        DownloadCallback_obj.on_success(task_group_id, task_id, "之前已经下载完毕:" + temp_diff, other_arg);
                        return;
                    } else {//无标记文件
                        //删除文件,重新下载
                        file.delete();
                        flag_file.delete();
                    }
                }
            }

            // One retry on timeout; a second timeout goes to the IOException handler below.
            try {
                this_file_size = getRemoteFileSize(uri);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                MyLog.d("dgw", task_id + "#" + task_title + "#getRemoteFileSize:#重连");
                this_file_size = getRemoteFileSize(uri);
            }
            MyLog.d("dgw", task_id + "#" + task_title + "#this_file_size:#" + this_file_size);
            // A size of 0 comes from an HTTP error or a missing Content-Length. The child is still
            // added to the group count here while on_error is reported.
            if (this_file_size <= 0) {
                hand_task_process_over();
                OneModule.add_task_success_child_num(task_group_id, 1);
                OneModule.diff_download_thread_run_num(1);
                DownloadCallback_obj.on_error(task_group_id, task_id, "获取文件大小失败:" + this_file_size, other_arg);
                return;
            } else {
                TaskDataBean_obj.set_file_size(this_file_size);
                hand_task_process();
            }
            // on_success also carries start and progress messages, so by itself it does not mean
            // this child finished.
            DownloadCallback_obj.on_success(task_group_id, task_id, "下载进程开始启动:" + this_file_size + "#" + task_id, other_arg);
            long temp_size = this_file_size;
            boolean remote_range_can_use = false;
            // Same single retry on timeout as the size request.
            try {
                remote_range_can_use = remote_range_can_use(uri);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                MyLog.d("dgw", task_id + "#" + task_title + "#remote_range_can_use:#重连");
                remote_range_can_use = remote_range_can_use(uri);
            }
            // The file is pre-sized to the remote length. From here on, file.length() equals the
            // full size regardless of how much was written, so hand_task_process_over reports the
            // bytes counted instead.
            RandomAccessFile randomAccessFile = this.createFile(this.file, temp_size);
            raf = randomAccessFile;
            // Ceiling division: a 25 MiB file with 10 MiB units gives 2 + 1 = 3 chunks, at offsets
            // 0, 10 MiB and 20 MiB.
            Long chunkCount = temp_size / unitSize + (temp_size % unitSize != 0 ? 1 : 0);
            MyLog.d("dgw", task_id + "#" + task_title + "#chunkCount:" + chunkCount);
            // Removed before writing, so an interrupted run cannot leave a marker beside a partly
            // written file.
            flag_file.delete();
            // Chunking is used only when the file is larger than one unit and the server honours
            // Range; otherwise one request covers bytes 0 to size - 1.
            if (temp_size > unitSize && remote_range_can_use) {
                long offset = 0;
                // The chunks are fetched one after another on this thread. The last one asks past
                // the end of the file, for example bytes=20971520-31457279 for a 25 MiB file, and
                // gets only the remaining bytes.
                for (int i = 1; i <= chunkCount; i++) {
                    // A pause or stop between chunks ends the loop, leaving has_download_size
                    // short of this_file_size.
                    if (OneModule.thread_state_map != null) {
                        String temp_task_now_state = OneModule.thread_state_map.get(this.task_group_id);
                        MyLog.d("dgw", task_id + "#" + task_title + "#task_now_state:" + temp_task_now_state);
                        if (temp_task_now_state != null) {
                            if (temp_task_now_state.equals("pause") || temp_task_now_state.equals("stop")) {
                                break;
                            }
                        }
                    }
                    MyLog.d("dgw", task_id + "#" + task_title + "#启动片段多线程下载:" + i + "/" + chunkCount);
                    download_from_url_range(uri, http_header, randomAccessFile, offset, unitSize, limit_speed, 0);
                    offset += unitSize;
                }
            } else {
                download_from_url_range(uri, http_header, randomAccessFile, 0, temp_size, limit_speed, 0);
            }
            // Only when the counted bytes equal the remote size is the flag written and the child
            // counted and reported finished. A paused, stopped, refused or short download leaves no
            // flag, so the next run starts over, and is reported through on_error.
            hand_task_process_over();
            if (this_file_size == has_download_size) {
                writeToLocal(this.file_flag_txt);
                OneModule.add_task_success_child_num(task_group_id, 1);
                DownloadCallback_obj.on_success(task_group_id, task_id, "下载完毕:" + has_download_size + "/" + this_file_size, other_arg);
            } else {
                DownloadCallback_obj.on_error(task_group_id, task_id, "下载未完成:" + has_download_size + "/" + this_file_size, other_arg);
            }
            // Closed here only on the normal path; the handler below closes through raf.
            randomAccessFile.close();
        } catch (IOException e) {
            e.printStackTrace();
            MyLog.d("dgw", task_id + "#" + task_title + "#Exception1:" + e.getMessage());
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    MyLog.d("dgw", task_id + "#" + task_title + "#Exception2:" + e1.getMessage());
                    DownloadCallback_obj.on_error(task_group_id, task_id, e1.getMessage(), other_arg);
                }
            }
            DownloadCallback_obj.on_error(task_group_id, task_id, e.getMessage(), other_arg);
        }
        // Lowers the running-thread count raised at the top of run, after both the normal end and
        // the IOException handler.
        OneModule.diff_download_thread_run_num(1);
        MyLog.d("dgw", task_id + "#" + task_title + "#diff_download_thread_run_num");
    }

    /**
     * Only the existence of this file is checked, so its content (its own path) does not matter; a
     * failed write is swallowed and just means a full download on the next run.
     */
    private void writeToLocal(String finalPath) {
        try {
            FileOutputStream fos = new FileOutputStream(finalPath);
            fos.write(finalPath.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //下载进程完成或中止
    void hand_task_process_over() {
        // Publishes the final byte count; the inner map is created if the group has none yet, then
        // stored back under the group id.
        HashMap<String, TaskDataBean> task_id_map = OneModule.task_process_map.get(task_group_id);
        if (task_id_map == null) {
            task_id_map = new HashMap<>();
        }
        long length = has_download_size;
        TaskDataBean_obj.set_has_download_size(length);
        task_id_map.put(task_id, TaskDataBean_obj);
        OneModule.task_process_map.put(task_group_id, task_id_map);
        MyLog.d("dgw", task_id + "#" + task_title + "#下载完毕。文件大小为:" + length);
    }

    //记录下载进程
    void hand_task_process() {
        // Sets the current count on the shared bean before storing it, so readers of
        // task_process_map see progress without a new object.
        TaskDataBean_obj.set_has_download_size(has_download_size);
        HashMap<String, TaskDataBean> task_id_map = OneModule.task_process_map.get(task_group_id);
        if (task_id_map == null) {
            task_id_map = new HashMap<>();
        }
        task_id_map.put(task_id, TaskDataBean_obj);
        OneModule.task_process_map.put(task_group_id, task_id_map);
    }

    /**
     * 根据偏移量分段下载文件
     *
     * @param url    文件url
     * @param output 输出的文件
     * @param offset 下载文件位置偏移量
     * @param length 下载长度
     * @param speed  下载速度
     */
    private void download_from_url_range(String url, HttpHeader http_header, RandomAccessFile output,
                                         long offset, long length, int speed, int has_retry_times) throws IOException {
        // Writes bytes offset to offset + length - 1 of the file, fetched through one ranged GET
        // and retried from the start of the range on a read timeout.
        MyLog.d("dgw", task_id + "#" + task_title + "#download_from_url_range开始:" + offset);
        // Checked before connecting: a paused or stopped group returns at once, publishing the
        // current count and writing nothing for this range.
        if (OneModule.thread_state_map != null) {
            String temp_task_now_state = OneModule.thread_state_map.get(this.task_group_id);
            if (temp_task_now_state != null) {
                if (temp_task_now_state.equals("pause") || temp_task_now_state.equals("stop")) {
                    hand_task_process();
                    return;
                }
            }
        }
        MyLog.d("dgw", task_id + "#" + task_title + "#offset:" + offset);
        // Moves the file pointer to the range start; the writes below then follow one another from
        // there.
        output.seek(offset);
        // The Range end is inclusive: offset 10485760 with length 10485760 gives end 20971519.
        long end = offset + length - 1;
        URL temp_url = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) temp_url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(ConnectTimeout);//设置连接超时时间
        conn.setReadTimeout(ReadTimeout);
        conn.setRequestProperty("Range", "bytes=" + offset + "-" + end);//设置获取实体数据的范围,如果超过了实体数据的大小会自动返回实际的数据大小
        MyLog.d("dgw", task_id + "#" + task_title + "#header_Range:" + offset + "-" + end);

        //设置请求头
        JSONObject temp_head_map = http_header.getAll();
        // Caller headers are set after Range, so a "Range" key among them replaces the computed
        // one.
        if (temp_head_map != null) {
            for (Iterator<String> it = temp_head_map.keys(); it.hasNext(); ) {
                String key = it.next();
                try {
                    String value = (String) temp_head_map.get(key);
                    conn.setRequestProperty(key, value);
                    MyLog.d("dgw", task_id + "#" + task_title + "#header:" + key + ":" + value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    DownloadCallback_obj.on_error(task_group_id, task_id, e.getMessage(), other_arg);
                }
            }
        }

        conn.connect();
        int status_code = conn.getResponseCode();
        MyLog.d("dgw", task_id + "#" + task_title + "#download_from_url_range_getStatusCode:" + status_code);
        // Any status below 400 is accepted, such as 206 for a range or 200.
        if (status_code < 400) {
            long this_cont_size = 0;
            // getContentLengthLong exists from API 24; before that the int getContentLength is
            // used, which gives -1 when the length is unknown.
            if (Build.VERSION.SDK_INT < 24) {
                this_cont_size = conn.getContentLength();
            } else {
                this_cont_size = conn.getContentLengthLong();
            }
            MyLog.d("dgw", task_id + "#" + task_title + "#this_cont_size:" + this_cont_size);
            InputStream input = conn.getInputStream();
            MyLog.d("dgw", task_id + "#" + task_title + "#getInputStream:OK");
            // Reads up to 1 MiB per call.
            int temp_read_size = 1024 * 1024;
            byte[] bytes = new byte[temp_read_size];
            int have_read_size_for_this_range = 0;
            long last_log_time = 0;
            while (true) {
                try {
                    int read_this_size = input.read(bytes);
                    if (read_this_size == -1) {
                        break;
                    }
                    // On pause or stop mid-range, the buffer just read is not written or counted,
                    // and the method returns with has_download_size matching what was written.
                    if (OneModule.thread_state_map != null) {
                        String temp_task_now_state = OneModule.thread_state_map.get(this.task_group_id);
                        if (temp_task_now_state != null) {
                            if (temp_task_now_state.equals("pause") || temp_task_now_state.equals("stop")) {
                                input.close();
                                return;
                            }
                        }
                    }

                    // Published before the counter grows, so the shared value trails the true
                    // count by one buffer until the next publish.
                    hand_task_process();//记录进度
                    output.write(bytes, 0, read_this_size);
                    has_download_size += read_this_size;
                    have_read_size_for_this_range += read_this_size;
                    // last_log_time starts at 0, so the first read sends a progress callback;
                    // after that at most one every 10000 ms.
                    if (System.currentTimeMillis() - last_log_time > 10000) {
                        last_log_time = System.currentTimeMillis();
                        DownloadCallback_obj.on_success(task_group_id, task_id, "大文件下载中:" + task_id + "/" + offset + "/" + last_log_time, other_arg);
                    }
                    // Ends the range once the reported length is read; when the length is -1 this
                    // never matches and the loop ends on read returning -1.
                    if (have_read_size_for_this_range == this_cont_size) {
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    Log.i("dgw", task_id + "#" + task_title + "#第" + task_id + "条线程,重试下载,has_retry_times:" + has_retry_times);
                    input.close();
                    has_download_size = has_download_size - have_read_size_for_this_range;
                    if (has_retry_times >= 2) {
                        throw e;
                    } else {
                        e.printStackTrace();
                        download_from_url_range(url, http_header, output, offset, length, speed, has_retry_times + 1);
                        return;
                    }
                }
            }
            MyLog.d("dgw", task_id + "#" + task_title + "#getInputStream:" + "close");
            input.close();
            Log.i("dgw", task_id + "#" + task_title + "#第" + task_id + "条线程,offset:" + offset + "下载完成");
            DownloadCallback_obj.on_success(task_group_id, task_id, "下载片段进程完成:" + task_id + "/" + offset, other_arg);
        } else {
            DownloadCallback_obj.on_error(task_group_id, task_id, "服务器返回值状态错误:" + status_code, other_arg);
        }
    }

    /**
     * 通过HEAD请求,从响应头Content-Length获取远程文件长度
     *
     * @param remoteFileUrl url
     * @return 文件长度
     * @throws IOException IO异常
     */
    private long getRemoteFileSize(String remoteFileUrl) throws IOException {
        // Asks for headers only with HEAD and returns the Content-Length value; the caller's
        // headers are sent so servers that need them answer the same way as for the body.
        Log.i("dgw", task_id + "#" + task_title + "#getRemoteFileSize:" + remoteFileUrl);
        URL url = new URL(remoteFileUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("HEAD");
        conn.setConnectTimeout(ConnectTimeout);
        conn.setReadTimeout(ConnectTimeout);
        //设置请求头
        JSONObject temp_head_map = http_header.getAll();
        if (temp_head_map != null) {
            for (Iterator<String> it = temp_head_map.keys(); it.hasNext(); ) {
                String key = it.next();
                try {
                    String value = (String) temp_head_map.get(key);
                    conn.setRequestProperty(key, value);
                    MyLog.d("dgw", task_id + "#" + task_title + "#header:" + key + ":" + value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    DownloadCallback_obj.on_error(task_group_id, task_id, e.getMessage(), other_arg);
                }
            }
        }
        conn.connect();
        Log.i("dgw", task_id + "#" + task_title + "#getRemoteFileSize:connect成功");
        int code = conn.getResponseCode();
        Log.i("dgw", task_id + "#" + task_title + "#getRemoteFileSize:responseCode:" + code);
        // An error status is reported and turned into size 0, which run treats as failure.
        if (code >= 400) {
            MyLog.d("dgw", task_id + "#" + task_title + "#getRemoteFileSize:Web服务器响应错误!");
            DownloadCallback_obj.on_error(task_group_id, task_id, "getRemoteFileSize:Web服务器响应错误!" + code, other_arg);
            return 0;
        } else {
            // Header index 0 is the status line, so the scan starts at 1. The name matches
            // "Content-Length" in any case, as HTTP/2 sends it in lower case. A return of 0 means
            // not found, and run() treats any size at or below 0 as failure.
            for (int i = 1; ; i++) {
                String headerFieldKey = conn.getHeaderFieldKey(i);
                if (headerFieldKey != null) {
                    if (headerFieldKey.equalsIgnoreCase("Content-Length")) {
                        return Long.parseLong(conn.getHeaderField(headerFieldKey));
                    }
                } else {
                    break;
                }
            }
            return 0;
        }
    }

    /**
     * 通过请求bytes=0-1024的内容,来检查远程服务器能否使用range
     *
     * @param remoteFileUrl url
     * @return range是否可用
     * @throws IOException IO异常
     */
    private boolean remote_range_can_use(String remoteFileUrl) throws IOException {
        // Decides Range support from the Content-Length of a HEAD request asking for bytes 0-1024,
        // which is 1025 bytes.
        Log.i("dgw", task_id + "#" + task_title + "#remoteFileUrl:" + remoteFileUrl);
        URL url = new URL(remoteFileUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(ConnectTimeout);
        conn.setReadTimeout(ConnectTimeout);
        conn.setRequestMethod("HEAD");
        //设置请求头
        JSONObject temp_head_map = http_header.getAll();
        if (temp_head_map != null) {
            for (Iterator<String> it = temp_head_map.keys(); it.hasNext(); ) {
                String key = it.next();
                try {
                    String value = (String) temp_head_map.get(key);
                    conn.setRequestProperty(key, value);
                    MyLog.d("dgw", task_id + "#" + task_title + "#header:" + key + ":" + value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    DownloadCallback_obj.on_error(task_group_id, task_id, e.getMessage(), other_arg);
                }
            }
        }
        // Set after the caller headers, so this Range replaces any supplied by them.
        conn.setRequestProperty("Range", "bytes=" + 0 + "-" + 1024);//设置获取实体数据的范围,如果超过了实体数据的大小会自动返回实际的数据大小
        conn.connect();
        Log.i("dgw", task_id + "#" + task_title + "#remoteFileUrl:connect成功");
        int code = conn.getResponseCode();
        Log.i("dgw", task_id + "#" + task_title + "#remoteFileUrl:responseCode:" + code);
        // An error status counts as no Range support, so run falls back to one request for the
        // whole file.
        if (code >= 400) {
            MyLog.d("dgw", task_id + "#" + task_title + "#remote_range_can_use:Web服务器响应错误!");
            DownloadCallback_obj.on_error(task_group_id, task_id, "remote_range_can_use:Web服务器响应错误!" + code, other_arg);
            return false;
        } else {
            long cont_size = 0;
            if (Build.VERSION.SDK_INT < 24) {
                cont_size = conn.getContentLength();
            } else {
                cont_size = conn.getContentLengthLong();
            }
            MyLog.d("dgw", task_id + "#" + task_title + "#remote_range_can_use:" + cont_size);
            // The limit is 1125. A server that honours Range reports 1025 or less; one that
            // ignores it reports the full length, e.g. 52428800 for a 50 MiB file, which gives
            // false. run only chunks files larger than unitSize, so small files never reach this
            // case.
            if (cont_size < 1024 + 101) {//返回内容没有超过请求的范围,视为range可用(-1也算作可用)
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 创建本地文件，并赋予文件所需的大小
     *
     * @param path       完整文件路径
     * @param fileLength 文件大小
     * @return RandomAccessFile
     * @throws IOException IO
     */
    private RandomAccessFile createFile(String path, long fileLength) throws IOException {
        // Mode "rw" creates the file if absent, and setLength grows or cuts it to the remote size,
        // so each range can be written at its own offset.
        File file = new File(path);
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.setLength(fileLength);
        return raf;
    }

}
