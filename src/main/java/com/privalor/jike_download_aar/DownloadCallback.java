/*
 * Download outcome hooks, error or success, each given group id, task id, message and extra JSON.
 */
package com.privalor.jike_download_aar;

import org.json.JSONObject;

// 下载线程对外的回调
abstract class DownloadCallback {

    abstract void on_error(String task_group_id, String task_id, String msg, JSONObject other_arg);

    abstract void on_success(String task_group_id, String task_id, String msg, JSONObject other_arg);
}
