/*
 * Runs downloads as a foreground service: each start intent either carries a download, which
 * set_info wraps in a DownloadThread and appends to a static queue, or only a state change. A
 * polling thread, created on demand by self_thread_handler, calls chk_run_thread every two seconds
 * to start the head of the queue whenever OneModule allows, and exits once the queue is empty. The
 * first start also builds a low-importance notification and an optional timer that rewrites its
 * text every cycle_time_s seconds. Every queue access, including the error callback's cleanup
 * through reset_run_threads, synchronizes on DownloaderService.class.
 */
package com.privalor.jike_download_aar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that queues download threads in a static list and starts them one by one from
 * a polling thread. Only the first start command after creation builds the notification and timer;
 * later commands only queue work through set_info.
 */
public class DownloaderService extends Service {
    public static final String TAG = "dgw";
    /**
     * Static so the timer task and later set_info calls reuse the last built notification.
     */
    public static Notification notification;
    /**
     * Doubles as the "already set up" flag checked at the top of onStartCommand; onDestroy resets
     * it to null.
     */
    public static NotificationManager notification_manager;
    /**
     * self_thread_handler only creates a new poller when this is null or dead, and the poller sets
     * it to null itself when it stops.
     */
    static Thread poller_thread;
    /**
     * Read by the timer task to pick its branch; each set_info overwrites it with the latest
     * intent's value, defaulting to 1.
     */
    public static int show_type = 1;
    /**
     * Base text of the notification; the timer appends a random suffix to it on every tick.
     */
    public static String tips_msg = "";
    /**
     * Fixed id shared by startForeground and every notify call.
     */
    public final int msg_id = 3434;
    private Timer timer;
    /**
     * Threads waiting to start, in arrival order: set_info appends at the back and chk_run_thread
     * takes from the front, so a thread leaves this list once it is started.
     */
    private static LinkedList<DownloadThread> DownloadThread_ARR = new LinkedList<>();

    public DownloaderService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.d(TAG, "DownloaderService，onCreate()");
    }


    /**
     * Drops every queued, not yet started thread of a group; it is called from on_error so a
     * failed group starts no more of its pending downloads. Threads already started are not
     * touched.
     */
    public static synchronized void reset_run_threads(String task_group_id) {
        //从等待线程列表 DownloadThread_ARR 中，看看有没有和传入的 task_group_id 字符串相同的值
        //如果有的话，就清理掉
        MyLog.d(TAG, ",reset_run_threads,DownloadThread_ARR,进程总数:" + DownloadThread_ARR.size());
        if (!DownloadThread_ARR.isEmpty()) {
            int all_size = DownloadThread_ARR.size();
            for (int i = 0; i < all_size; ++i) {
                // all_size is the length before any removal, so this check against the current
                // size is what ends the loop once removals have shortened it. Example: removing
                // group g from [g, g, x] checks index 0 three times, leaves [x], then i = 1 hits
                // this break.
                if (i >= DownloadThread_ARR.size()) {
                    break;
                }
                DownloadThread temp = DownloadThread_ARR.get(i);
                if (task_group_id.equals(temp.task_group_id)) {
                    DownloadThread_ARR.remove(temp);
                    //删除后下一个元素前移到当前位置，需要重新检查
                    i--;
                    MyLog.d(TAG, "DownloadThread_ARR,清理进程:" + temp.task_id);
                }
            }
        }
    }

    /**
     * Reports whether any thread of the group is still waiting in the queue, so a group whose
     * threads have all been started gives false. The scan mirrors reset_run_threads but stops at
     * the first match.
     */
    public static synchronized boolean is_in_run_thread(String task_group_id) {
        boolean is_run = false;
        MyLog.d(TAG, "is_in_run_thread,进程总数:" + DownloadThread_ARR.size());
        if (!DownloadThread_ARR.isEmpty()) {
            int all_size = DownloadThread_ARR.size();
            for (int i = 0; i < all_size; ++i) {
                if (i >= DownloadThread_ARR.size()) {
                    break;
                }
                DownloadThread temp = DownloadThread_ARR.get(i);
                if (task_group_id.equals(temp.task_group_id)) {
                    is_run = true;
                    MyLog.d(TAG, "is_in_run_thread,找到进程:" + temp.task_id);
                    break;
                }
            }
        }
        return is_run;
    }

    /**
     * Starts at most one queued thread per call, and only when
     * OneModule.is_download_thread_can_start returns true; otherwise the head stays queued for the
     * next poll. Being static synchronized, it holds the same class lock as the queue edits, so no
     * append or removal can slip between the check and removeFirst.
     */
    public static synchronized void chk_run_thread() {
        //线程管理器，取出第一个线程，并执行
        int now_wait_thread_num = DownloadThread_ARR.size();
        boolean is_download_thread_can_start = OneModule.is_download_thread_can_start();
        MyLog.d(TAG, "thread_管理进程启动，is_download_thread_can_start:" + is_download_thread_can_start);
        if (is_download_thread_can_start) {
            MyLog.d(TAG, "thread_管理进程启动，now_wait_thread_num:" + now_wait_thread_num);
            MyLog.d(TAG, "thread_管理进程启动，now_run_thread_num:" + OneModule.get_download_thread_run_num());
            if (!DownloadThread_ARR.isEmpty()) {
                // removeFirst keeps the queue order, so downloads start in the order set_info
                // received them.
                DownloadThread next_thread = DownloadThread_ARR.removeFirst();
                if (next_thread != null) {
                    next_thread.start();
                }
            }
        }
    }

    /**
     * Called from set_info inside the class lock, so this null and alive check cannot interleave
     * with the poller clearing poller_thread.
     */
    public void self_thread_handler() {
        //自定义线程，监听任务
        //1.重启线程逻辑
        if (poller_thread != null) {
            MyLog.d(TAG, "thread_管理进程启动，poller_thread.isAlive:" + poller_thread.isAlive());
            // A live poller sees the new queue entry on its next loop, so no second poller is
            // needed.
            if (poller_thread.isAlive()) {
                return;
            }
        }
        poller_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //1.启动逻辑
                MyLog.d(TAG, "thread_管理进程启动，onCreate()");
                // The poller ends as soon as the queue is empty, even while downloads are running.
                // It lets go of poller_thread under the lock that queueing takes, so the next queued
                // task creates a new poller.
                while (true) {
                    synchronized (DownloaderService.class) {
                        // Each loop starts at most one thread and then sleeps, so with starting
                        // allowed five queued threads begin over about eight seconds: at 0, 2, 4,
                        // 6 and 8 s.
                        if (DownloadThread_ARR.size() == 0) {
                            poller_thread = null;
                            break;
                        }
                    }
                    //线程管理
                    DownloaderService.chk_run_thread();
                    //2秒
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        poller_thread.start();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // notification_manager is static, so any start command after the first skips channel,
        // notification and timer setup, until onDestroy clears it.
        if (!(notification_manager == null)) {
            //通知管理器已经存在了
            this.set_info(intent);
            return START_NOT_STICKY;
        }


        // set_info reads these same extras again below, and its values are the ones left in the
        // static fields.
        show_type = intent.getIntExtra("show_type", 1);
        String task_id = intent.getStringExtra("task_id");
        int limit_speed = intent.getIntExtra("limit_speed", 0);
        int cycle_time_s = intent.getIntExtra("cycle_time_s", 0);
        String save_file = intent.getStringExtra("save_file");
        String file_url = intent.getStringExtra("file_url");
        int chg_download_state_only = intent.getIntExtra("chg_download_state_only", 0);
        String download_state = intent.getStringExtra("download_state");
        tips_msg = intent.getStringExtra("tips_msg");
        HttpHeader http_header = (HttpHeader) intent.getSerializableExtra("http_header");


        MyLog.d(TAG, "onStartCommand()");


        MyLog.d(TAG, "show_type:" + show_type);

        Context context = getApplicationContext();

        String packageName = getPackageName();
        //load the builtin notification manager
        notification_manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //安卓 8.0 需要的特殊设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MyLog.d(TAG, ",sdk:" + Build.VERSION.SDK_INT);
            String NOTIFICATION_CHANNEL_ID = packageName;
            String channelName = "Channel One";

            // IMPORTANCE_LOW together with the null sound and disabled lights and vibration keeps
            // the repeating timer updates silent.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            channelName, importance);
            notificationChannel.setDescription("no sound");
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notification_manager.createNotificationChannel(notificationChannel);
        }

        //获取图标---1
        MyLog.d(TAG, context.getPackageName());
        // getIdentifier returns 0 when the app has no drawable named uz_icon, so any value above 0
        // means the host app supplied its own icon.
        int identifier = getResources().getIdentifier("uz_icon", "drawable", getPackageName());
        if (identifier > 0) {
            MyLog.d(TAG, "uz_icon 存在");
        } else {
            MyLog.d(TAG, "uz_icon 不存在");
            //2.使用预留图标
            identifier = R.drawable.lingdang_de_jike_my_ak;
        }


        //设置消息等
        this.set_info(intent);


        //intent跳转
        Intent notificationIntent =
                new Intent(this, context.getClass());


        //4.新版的
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(identifier);
        builder.setContentText(tips_msg);

        MyLog.d(TAG, "SDK_INT:" + Build.VERSION.SDK_INT);
        builder.setContentIntent(PendingIntent.getActivity(this, 0,
                notificationIntent, 0));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(packageName);
        }


        // Below API 16 none of these settings apply; from API 24 only ongoing and high priority
        // are set, while versions in between also clear sound, vibration and lights.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setOngoing(true).setPriority(Notification.PRIORITY_HIGH);
            } else {
                builder.setOngoing(true).setDefaults(Notification.DEFAULT_LIGHTS)
                        .setVibrate(new long[]{0L})
                        .setSound(null).setVibrate(null)
                        .setSound(null)
                        .setLights(0, 0, 0)
                        .setPriority(Notification.PRIORITY_HIGH);
            }
        }


        notification = builder.build();
        // The timer and set_info notify under the same msg_id, so updates replace this
        // notification instead of adding one.
        startForeground(msg_id, notification);
        notification_manager.notify(msg_id, notification);


        //定义一个定时器
        timer = new Timer();
        // With cycle_time_s 0, the default when the extra is missing, no task is scheduled and the
        // text stays tips_msg.
        if (cycle_time_s > 0) {
            class MyTask extends TimerTask {
                private RemoteViews now_remote_views;
                private NotificationManager now_manager;

                /**
                 * Runs on the Timer's own thread and shares the builder with onStartCommand,
                 * reading the static show_type and tips_msg as set_info last left them.
                 */
                @Override
                public void run() {
                    try {
                        String rand_str = "";
                        String this_msg = "";
                        // Both branches build the same text; only the else branch logs it.
                        if (show_type == 1) {
                            rand_str = OneModule.getRandStr();
                            this_msg = tips_msg + rand_str;
                        } else {
                            rand_str = OneModule.getRandStr();
                            this_msg = tips_msg + rand_str;
                            MyLog.d(TAG, "Timer_this_msg:" + this_msg);
                        }
                        builder.setContentText(this_msg);//更新内容.
                        notification = builder.build();
                        notification_manager.notify(msg_id, notification);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            // The period is in milliseconds, so cycle_time_s 5 gives 5000 ms; a delay of 0 runs
            // the first tick at once.
            timer.schedule(new MyTask(), 0, cycle_time_s * 1000); //立即执行，每 cycle_time_s 秒执行一次
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles every start intent, first or not. A chg_download_state_only of 0, also the default
     * when the extra is absent, queues a new DownloadThread; any other value only logs
     * download_state and re-posts the notification.
     */
    private void set_info(Intent intent) {
        show_type = intent.getIntExtra("show_type", 1);
        String task_id = intent.getStringExtra("task_id");
        String task_group_id = intent.getStringExtra("task_group_id");//任务组id
        String task_title = intent.getStringExtra("task_title");
        long file_size = intent.getLongExtra("file_size", 0);
        long unitSize = intent.getLongExtra("unitSize", 0);
        int limit_speed = intent.getIntExtra("limit_speed", 0);
        int cycle_time_s = intent.getIntExtra("cycle_time_s", 0);
        int task_child_num = intent.getIntExtra("task_child_num", 0);
        String save_file = intent.getStringExtra("save_file");
        String end_save_file = intent.getStringExtra("end_save_file");
        String file_url = intent.getStringExtra("file_url");
        int chg_download_state_only = intent.getIntExtra("chg_download_state_only", 0);
        String download_state = intent.getStringExtra("download_state");
        tips_msg = intent.getStringExtra("tips_msg");
        HttpHeader http_header = (HttpHeader) intent.getSerializableExtra("http_header");

        MyLog.d(TAG, "download_state :" + download_state);
        MyLog.d(TAG, "chg_download_state_only :" + chg_download_state_only);


        if (chg_download_state_only == 0) {//不是修改状态，也就是需要启动下载
            MyLog.d(TAG, " 启动下载:" + file_url);
            // Extra task data handed to the DownloadThread; each callback gets an other_arg and
            // adds task_success_child_num to it before reporting.
            JSONObject other_arg = new JSONObject();
            try {
                other_arg.put("task_title", task_title);
                other_arg.put("unitSize", unitSize);
                other_arg.put("task_child_num", task_child_num);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            DownloadThread DownloadThread_item = new DownloadThread(task_group_id, task_id, file_url, save_file, http_header, file_size, end_save_file, limit_speed, new DownloadCallback() {
                @Override
                synchronized void on_error(String task_group_id, String task_id, String msg, JSONObject other_arg) {
                    MyLog.d(DownloaderService.TAG, "on_error:" + task_id + "#" + msg);
                    //从等待线程列表 DownloadThread_ARR 中，看看有没有和传入的 task_group_id 字符串相同的值
                    //如果有的话，就清理掉
                    OneModule.thread_state_map.put(task_group_id,"stop");
                    DownloaderService.reset_run_threads(task_group_id);
                    // Errors go through the same success callback as successes, and data.state
                    // tells them apart: "error" here, "success" in on_success.
                    if (OneModule.context_download_callback != null) {
                        JSONObject data = new JSONObject();
                        try {
                            other_arg.put("task_success_child_num", OneModule.get_task_success_child_num(task_group_id));
                            data.put("state", "error");
                            data.put("task_group_id", task_group_id);
                            data.put("task_id", task_id);
                            data.put("msg", msg);
                            data.put("other_arg", other_arg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // If a put fails, the callback still fires with the fields added before
                        // the failure.
                        OneModule.context_download_callback.success(data, false);
                    }
                }


                @Override
                synchronized void on_success(String task_group_id, String task_id, String msg, JSONObject other_arg) {
                    MyLog.d(DownloaderService.TAG, "on_success:" + task_id + "#" + msg);

                    if (OneModule.context_download_callback != null) {
                        JSONObject data = new JSONObject();
                        try {
                            other_arg.put("task_success_child_num", OneModule.get_task_success_child_num(task_group_id));
                            data.put("state", "success");
                            data.put("task_group_id", task_group_id);
                            data.put("task_id", task_id);
                            data.put("msg", msg);
                            data.put("other_arg", other_arg);
                            MyLog.d(DownloaderService.TAG, "on_success_2:" + other_arg.getString("task_success_child_num") + "/" + other_arg.getString("task_child_num"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        OneModule.context_download_callback.success(data, false);
                    }
                }
            }, other_arg);
            // Appending and the poller check share one class lock, so this entry cannot be missed:
            // either the poller is still alive and finds it, or it has already cleared
            // poller_thread and self_thread_handler starts a new one.
            synchronized (DownloaderService.class) {
                //加入线程数组，等待被管程管理
                DownloadThread_ARR.addLast(DownloadThread_item);
                //是否需要启动线程
                this.self_thread_handler();
            }

        }

        // Both states are only logged; this method does not pause or resume anything.
        if ("start".equals(download_state)) {
            MyLog.d(TAG, "chg_state :" + download_state);
        } else if ("pause".equals(download_state)) {
            MyLog.d(TAG, "chg_state :" + download_state);
        }
        //通知
        if (!(notification_manager == null) && !(notification == null)) {
            notification_manager.notify(msg_id, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        MyLog.d(TAG, "onBind()");
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        MyLog.d(TAG, "onDestroy()");
        // true also removes the notification. The next start builds it and the timer again.
        stopForeground(true);
        // Cancelling stops the text updates, but the static queue, the poller and any started
        // downloads keep running after the service is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        notification_manager = null;
        super.onDestroy();

    }
}
