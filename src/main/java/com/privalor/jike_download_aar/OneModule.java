/*
 * Exposes download management to the JavaScript side of a UZModule web view: add_task packs
 * request options into an Intent for DownloaderService, while other methods report or change a
 * group's state and do file work such as deleting, joining and checking paths. Per-group progress
 * lives in static maps keyed by task_group_id, which get_task_process reads to compute a
 * percentage. A static counter, guarded by the class lock, caps running download threads at
 * max_download_thread_run_num, which each add_task call overwrites. Methods ending in _sync return
 * a ModuleResult directly; the rest answer through moduleContext.success.
 */
package com.privalor.jike_download_aar;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneModule extends UZModule {

	/**
	 * Set in the constructor and again in every add_task call, so it holds the context of the
	 * module instance most recently created or used.
	 */
	public static Context application_Context = null;
	public static UZModuleContext moduleContext = null;
	/**
	 * Filled only by addEventListener for the name download_callback; a later registration
	 * replaces the earlier one.
	 */
	public static UZModuleContext context_download_callback = null;
	/**
	 * Count of running download threads, changed only under the OneModule class lock and never
	 * left below zero.
	 */
	public static int download_thread_run_num = 0;
	public static int max_download_thread_run_num = 2;
	/**
	 * Last state the JS side set for each group; get_task_process reports both pause and stop as
	 * stop.
	 */
	public static HashMap<String, String> thread_state_map = new HashMap<String, String>();
	/**
	 * Per group, a map from child key to that child's TaskDataBean; reset_task stores null here,
	 * which get_task_process treats as an empty map.
	 */
	public static HashMap<String, HashMap<String, TaskDataBean> > task_process_map = new HashMap<String, HashMap<String,TaskDataBean> >();
	/**
	 * Expected number of children per group, taken from group_child_nums in add_task.
	 */
	public static HashMap<String, Integer> task_child_num_map = new HashMap<String, Integer>();
	/**
	 * Total bytes of the whole group; 0 means unknown and makes get_task_process average the
	 * per-child rates instead.
	 */
	public static HashMap<String, Long> task_all_file_size_map  = new HashMap<String, Long>();
	public static HashMap<String, Integer> task_success_child_num_map  = new HashMap<String, Integer>();
	public OneModule(UZWebView webView) {
		super(webView);
		application_Context = this.context();
	}
	
	/**
	 * Adds exactly one, whatever nums is, and returns the new count under the class lock.
	 */
	synchronized public static int add_download_thread_run_num(int nums)
	{
		download_thread_run_num++;
		return download_thread_run_num;
	}

	public static int diff_download_thread_run_num(int nums)
	{
		//chk_run_thread 持有 DownloaderService 的锁时会取本类的锁，所以先放开本类的锁再调用它，以免互相等待
		synchronized (OneModule.class) {
			download_thread_run_num--;
			// Clamping keeps an extra decrement from leaving a negative count, which would let
			// is_download_thread_can_start admit more threads than the cap.
			if(download_thread_run_num <= 0)
			{
				download_thread_run_num = 0;
			}
		}
		DownloaderService.chk_run_thread();
		// Read after the lock is released, so the returned value may already have changed.
		return download_thread_run_num;
	}
	
	synchronized public static int get_download_thread_run_num()
	{
		return download_thread_run_num;
	}
	
	/**
	 * With the default cap of 2, counts 0 and 1 allow a new thread and 2 does not.
	 */
	synchronized public static boolean is_download_thread_can_start()
	{
		MyLog.d("dgw", "is_download_thread_can_start:"+download_thread_run_num+"#"+max_download_thread_run_num);
		if(download_thread_run_num < max_download_thread_run_num)
		{
			return true;
		}
		return false;
	}
	
	public void jsmethod_addEventListener(UZModuleContext moduleContext)
	{
		String name = moduleContext.optString("name");
		// Only the listener named download_callback is kept; other names are ignored.
		if(name.equals("download_callback"))
		{
			context_download_callback = moduleContext;
		}
	}
	
	public void jsmethod_set_task_state(UZModuleContext moduleContext)
	{
		String task_group_id = moduleContext.optString("task_group_id","");
		int limit_speed = moduleContext.optInt("limit_speed",0);
		String download_state = moduleContext.optString("download_state","start");
		// Any state string is stored as given; only stop also resets the group's threads in
		// DownloaderService.
		thread_state_map.put(task_group_id, download_state);
		//如果状态是停止，则重置该组下载任务
		if(download_state.equals("stop"))
		{
			DownloaderService.reset_run_threads(task_group_id);
		}
		JSONObject ret = new JSONObject();
		try {
			ret.put("state", download_state);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret,true);
	}
	
	public void jsmethod_chk_task_success(UZModuleContext moduleContext)
	{
		// The existence of end_save_file is the completion marker, which get_task_process creates
		// once the group reaches 100%.
		String end_save_file = moduleContext.optString("end_save_file","");
		File en_file = new File(end_save_file);
		boolean state = en_file.exists();

		JSONObject ret = new JSONObject();
		try {
			ret.put("state", state);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret,true);
	}
	
	public ModuleResult jsmethod_is_in_run_thread_sync(UZModuleContext moduleContext)
	{
		String task_group_id = moduleContext.optString("task_group_id","");
		// Synchronous check asking DownloaderService whether the group has a running thread.
		boolean flag = DownloaderService.is_in_run_thread(task_group_id);
		JSONObject ret = new JSONObject();
		try {
			ret.put("state", flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ModuleResult(ret);
	}
	
	public ModuleResult jsmethod_chk_task_successSync_sync(UZModuleContext moduleContext)
	{
		// Same marker check as chk_task_success, but returned directly instead of through a
		// callback.
		String end_save_file = moduleContext.optString("end_save_file","");
		File en_file = new File(end_save_file);
		boolean state = en_file.exists();

		JSONObject ret = new JSONObject();
		try {
			ret.put("state", state);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ModuleResult(ret);
	}
	
	public void jsmethod_get_task_process(UZModuleContext moduleContext)
	{
		String task_group_id = moduleContext.optString("task_group_id","");
		String end_save_file = moduleContext.optString("end_save_file","");
		// A group never added has no map and no child count; both fall back to empty and zero.
		HashMap<String,TaskDataBean> task_process = task_process_map.get(task_group_id);
		int task_child_num = task_child_num_map.containsKey(task_group_id) ? task_child_num_map.get(task_group_id) : 0;
		if(task_child_num <= 0 )
		{
			task_child_num = 0;
		}
		if(task_process == null)
		{
			task_process = new HashMap<String, TaskDataBean>();
		}
		// Number of children that have reported progress so far, which can be below the expected
		// count.
		int task_process_child_num = task_process.size();
		String task_process_state = "start";
		String stated = thread_state_map.get(task_group_id);
		if(stated != null)
		{
			//暂停和停止都按停止上报
			if(stated.equals("stop") || stated.equals("pause"))
			{
				task_process_state = "stop";
			}
		}
		//获得该任务已经下载完成一共的大小
		long task_process_child_has_download_size = 0;
		float task_process_avg_download_rate = 0;
		int task_process_download_rate_num_zs = 0;
		float task_process_child_file_has_rate_one = 0;
		long task_process_task_all_file_size_this = 0;
		// Sums downloaded bytes and per-child rates (each 0 to 1, truncated to two decimals) over
		// every reporting child.
		for(String k:task_process.keySet())
		{
			TaskDataBean task_data = task_process.get(k);
			task_process_child_has_download_size += task_data.get_has_download_size();
			task_process_child_file_has_rate_one = task_data.get_has_download_rate();
			MyLog.d("dgw", "task_process_child_file_has_rate_one:"+task_process_child_file_has_rate_one);
			task_process_avg_download_rate += task_process_child_file_has_rate_one;
		}
		//当提供了task_all_file_size_this长度，则使用这个数据来计算百分比
		task_process_task_all_file_size_this = task_all_file_size_map.containsKey(task_group_id) ? task_all_file_size_map.get(task_group_id) : 0;
		MyLog.d("dgw", "task_process_task_all_file_size_this:"+task_process_task_all_file_size_this);
		String task_process_download_rate_str = "";
		if(task_process_task_all_file_size_this > 0)
		{
			// Example: 52428800 of 104857600 bytes gives 0.5 × 100 = 50, shown as "50%"; the int
			// cast truncates, so 104857599 of 104857600 still shows 99.
			task_process_download_rate_num_zs = (int)(task_process_child_has_download_size*1.0/task_process_task_all_file_size_this*100);
			// Success also requires every expected child to have a bean, so a group where only
			// some children report is not marked done.
			if(task_process_child_num >= task_child_num)
			{
				if(task_process_download_rate_num_zs == 100)
				{
					File file = null;
					try {
						file = new File(end_save_file);
						// createNewFile leaves an existing marker untouched, so repeated polls
						// after success keep the same file; an IOException is only logged and the
						// state still becomes success.
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					task_process_state = "success";
				}
			}
			task_process_download_rate_str = ""+task_process_download_rate_num_zs+"%";
		}
		else
		{
			// The divisor is the expected child count, so a child that has not reported counts as
			// 0; example: rates 1.0, 1.0 and 0.5 over three children give 2.5 / 3 = 0.833…, shown
			// as "83%".
			task_process_avg_download_rate = task_process_avg_download_rate/task_child_num;
			task_process_download_rate_num_zs = (int)(task_process_avg_download_rate*100);
			MyLog.d("dgw", "task_process_avg_download_rate:"+task_process_avg_download_rate);
			// Exactly 1 only when every expected child reports a rate of 1.00, since rates are
			// truncated and never rounded up.
			if(task_process_avg_download_rate == 1)
			{
				File file = null;
				try {
					file = new File(end_save_file);
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				task_process_state = "success";
			}
			task_process_download_rate_str = ""+task_process_download_rate_num_zs+"%";
		}

		MyLog.d("dgw", "task_process_state:"+task_process_state);
		MyLog.d("dgw", "task_process_task_all_file_size_this:"+task_process_task_all_file_size_this);
		MyLog.d("dgw", "task_process_child_has_download_size:"+task_process_child_has_download_size);
		MyLog.d("dgw", "task_process_download_rate_str:"+task_process_download_rate_str);
		JSONObject ret = new JSONObject();
		try {
			ret.put("state", task_process_state);
			ret.put("child_has_download_size", task_process_child_has_download_size);
			ret.put("download_rate", task_process_download_rate_str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret,true);
	}
	
	synchronized public static int add_task_success_child_num(String task_group_id,int add_nums)
	{
		// An unknown group starts from 0; the sum is stored back and returned under the class
		// lock, so calls from different threads apply one at a time.
		Integer num_obj = task_success_child_num_map.get(task_group_id);
		int num = 0;
		if(num_obj != null)
		{
			num = num_obj;
		}
		num = num + add_nums;
		task_success_child_num_map.put(task_group_id, num);
		MyLog.d("dgw", "task_process_task_success_child_num:"+num);
		return num;
	}
	
	synchronized public static int get_task_success_child_num(String task_group_id)
	{
		// Returns 0 for a group that has no entry.
		Integer num_obj = task_success_child_num_map.get(task_group_id);
		int num = 0;
		if(num_obj != null)
		{
			num = num_obj;
		}
		return num;
	}
	
	/**
	 * Deletes a file, or a directory tree depth-first: entries first and the directory last, since
	 * File.delete cannot remove a non-empty directory. Results of delete are not checked and the
	 * method returns true whenever nothing is thrown.
	 */
	public static boolean deletefile(String delpath) throws Exception {
        try {
 
            File file = new File(delpath);
            // 当且仅当此抽象路径名表示的文件存在且 是一个目录时，返回true
            if (!file.isDirectory()) {
            	file.delete();
            } else if (file.isDirectory()) {
                String[] filelist = file.list();
                for (int i = 0; i < filelist.length; i++) {
                    // Child paths are built with "/" from the given path, and subdirectories
                    // recurse through the same method.
                    File delfile = new File(delpath + "/" + filelist[i]);
                    if (!delfile.isDirectory()) {
                    	delfile.delete();
                        System.out.println("" + delfile.getAbsolutePath() + "删除文件成功");
                    } else if (delfile.isDirectory()) {
                        deletefile(delpath + "/" + filelist[i]);
                    }
                }
                System.out.println(file.getAbsolutePath() + "删除成功");
                file.delete();
            }
 
        } catch (FileNotFoundException e) {
            System.out.println("deletefile() Exception:" + e.getMessage());
        }
		return true;
    }
	
	/**
	 * 删除路径
	 * @param moduleContext
	 */
	public ModuleResult jsmethod_rmdir_sync(UZModuleContext moduleContext)
	{
		String path = moduleContext.optString("path","");
		try {
			// State 1 means deletefile returned without throwing, even if some deletes failed;
			// state 0 carries the exception message.
			deletefile(path);
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject ret = new JSONObject();
			try {
				ret.put("state", 0);
				ret.put("msg",e.getMessage());
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			return new ModuleResult(ret);
		}
		JSONObject ret = new JSONObject();
		try {
			ret.put("state", 1);
			ret.put("msg","");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ModuleResult(ret);
	}
	
	public ModuleResult jsmethod_reset_task_sync(UZModuleContext moduleContext)
	{
		String task_group_id = moduleContext.optString("task_group_id","");
		// Entries are overwritten rather than removed, so the group's keys stay in every map with
		// start, zero, zero size, no beans and no finished children.
		thread_state_map.put(task_group_id,"start");
		task_child_num_map.put(task_group_id,0);
		task_all_file_size_map.put(task_group_id,0L);
		// A null value here is read as an empty bean map by get_task_process.
		task_process_map.put(task_group_id,null);
		task_success_child_num_map.put(task_group_id,0);
		//并且发送重置的指令给下载线程
		DownloaderService.reset_run_threads(task_group_id);
		
		JSONObject ret = new JSONObject();
		try {
			ret.put("state", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ModuleResult(ret);
	}
	
	/**
	 * 添加任务
	 * @param moduleContext
	 */
	public void jsmethod_add_task(UZModuleContext moduleContext)
	{
		MyLog.d("dgw", "jsmethod_add_task");
	    // Refreshed on each call so the static context matches the instance that started the
	    // download.
	    application_Context = this.context();
	    //设置外部log是否输出
	    boolean is_print_log = moduleContext.optBoolean("is_print_log",false);
	    // A global flag, so the last add_task call decides logging for every group.
	    MyLog.is_print = is_print_log;
		
		String tips_msg = moduleContext.optString("tips_msg","");
		String task_id = moduleContext.optString("task_id","");
		String task_group_id = moduleContext.optString("task_group_id","");
		String task_title = moduleContext.optString("task_title","");
		int task_child_num = moduleContext.optInt("group_child_nums",1);
		
		//从app中获得，允许app最大同时运行多少个下载线程
		max_download_thread_run_num = moduleContext.optInt("max_download_thread_run_num",2);
		
		// Stored before the service starts, so progress polls already divide by the expected child
		// count.
		task_child_num_map.put(task_group_id, task_child_num);
		//显示方式
		int show_type = moduleContext.optInt("show_type",1);

		long file_size = moduleContext.optLong("file_size",1);
		// Left at 0 when the app gives no total, which puts get_task_process into averaging mode.
		long task_all_file_size = moduleContext.optLong("task_all_file_size",0);
		//一个很大的文件，分成多个小的文件，每个小文件的大小
		long unitSize = moduleContext.optLong("unitSize",1024*1024*10);
		//设置下载总大小，用于控制下载进度
		task_all_file_size_map.put(task_group_id, task_all_file_size);
		
		int limit_speed = moduleContext.optInt("limit_speed",0);
		int cycle_time_s = moduleContext.optInt("cycle_time_s",0);
		String save_file = moduleContext.optString("save_file","");
		String end_save_file = moduleContext.optString("end_save_file","");
		//真实的下载文件地址
		String file_url = moduleContext.optString("file_url","");
		//请求的HEADER
		JSONObject http_header = moduleContext.optJSONObject("http_header");
		if(http_header == null)
		{
			http_header = new JSONObject();
		}
		// The JSON headers are copied into an HttpHeader so they can travel in the Intent to the
		// service.
		HttpHeader http_header_new = new HttpHeader();
		http_header_new.setAll(http_header);
		
		int chg_download_state_only = moduleContext.optInt("chg_download_state_only",0);
		String download_state = moduleContext.optString("download_state","pause");
		
		//启动后台服务下载
	    Intent intent	= new Intent(this.context(), DownloaderService.class);
	    intent.putExtra("tips_msg", tips_msg);
	    intent.putExtra("task_title", task_title);
	    intent.putExtra("task_id", task_id);
	    intent.putExtra("unitSize", unitSize);
	    intent.putExtra("file_size", file_size);
	    intent.putExtra("task_group_id", task_group_id);
	    intent.putExtra("cycle_time_s", cycle_time_s);
	    intent.putExtra("limit_speed", limit_speed);
	    intent.putExtra("show_type", show_type);
	    intent.putExtra("save_file", save_file);
	    intent.putExtra("end_save_file", end_save_file);
	    intent.putExtra("file_url", file_url);
	    intent.putExtra("http_header", http_header_new);
	    
	    intent.putExtra("chg_download_state_only", chg_download_state_only);
	    intent.putExtra("download_state", download_state);
	    intent.putExtra("task_child_num", task_child_num);
		
		// Each call is another start request to DownloaderService; Android delivers repeat
		// requests to the running service rather than creating a new one.
		this.context().startService(intent);
		
		JSONObject ret = new JSONObject();
		try {
			// State 1 only means the request was handed to the service, not that any download
			// started.
			ret.put("state", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret,true);
	}
	
	//获取当前时间 
    public static String getDateTime() {
    	// Month-day and 24-hour time, with no year.
    	SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss");

    	Date date = new Date(System.currentTimeMillis());
    	return format.format(date);
    }
    
    //获取点字符串
    public static String getRandStr() {
    	Random rand = new Random();
    	// nextInt(3) − 1 is −1, 0 or 1, so the loop runs 0, 1 or 2 times and the result is "", "."
    	// or "..", each with chance 1/3.
    	int last_dot_index = rand.nextInt(3)-1;
    	String str = "";
    	for(int i=0;i<=last_dot_index;i++)
    	{
    		str += ".";
    	}
    	return str;
    }
    
    /**
     * 得到根目录 get_root_path
     */
    public String getRootPath(Context context) {
        // Path of the primary external storage directory.
        return Environment.getExternalStorageDirectory().toString();
    }
    
    /**
     * 得到根目录 同步
     */
    public ModuleResult  jsmethod_get_root_path_sync(UZModuleContext moduleContext) {
    	String path = this.getRootPath(this.context());
    	JSONObject ret = new JSONObject();
    	try {
			ret.put("path",path);
		} catch (Exception e) {
		}
    	return new ModuleResult(ret);
    }
    
    /**
     * 开启httpserver
     */
    public ModuleResult  jsmethod_start_http_server_sync(UZModuleContext moduleContext) {
    	//创建HTTP服务
    	int port = moduleContext.optInt("port", 4343);
    	// Listens on port 4343 unless the app gives another; if start throws IOException, the
    	// reply is state 0 with the message.
    	M3U8HttpServer server = new M3U8HttpServer(port);
    	JSONObject ret = new JSONObject();
    	try {
    		server.start();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				ret.put("state",0);
				ret.put("info",e.getMessage());
			} catch (Exception e2) {
			}
			return new ModuleResult(ret);
		}
    	 
    	try {
			ret.put("state",1);
			ret.put("info","");
		} catch (Exception e) {
		}
    	return new ModuleResult(ret);
    }
    
    
    //将文件进行合并
    public ModuleResult  jsmethod_concat_files_sync(UZModuleContext moduleContext) {
    	// Rebuilds save_file from scratch by deleting it and then appending each listed file in
    	// order; the first missing part stops the run with state 0, leaving save_file holding only
    	// the parts appended before it.
    	JSONArray files = moduleContext.optJSONArray("files");
    	String save_file = moduleContext.optString("save_file", "");
    	//先删除该文件
    	File old_save_file = new File(save_file);
	    // Needed because concat_file_one opens the target in append mode; without it a second run
	    // would append onto the earlier result.
	    old_save_file.delete();
	    
    	JSONObject ret = new JSONObject();
    	
		boolean state = false;
		int num = files.length();
		for(int i=0;i<num;i++)
		{
			try {
				String file = files.getString(i);
				MyLog.d("dgw_concat_files","正在合并"+file);
				state = concat_file_one(file,save_file);
				if(state == false)
				{
					try {
						ret.put("path", save_file);
						ret.put("state",0);
						ret.put("info","片段文件不存在:"+file);
					} catch (Exception e2) {
					}
					return new ModuleResult(ret);
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					ret.put("path", save_file);
					ret.put("state",0);
					ret.put("info",e.getMessage());
				} catch (Exception e2) {
				}
				return new ModuleResult(ret);
			}
		}
		 
		try {
			ret.put("path", save_file);
			ret.put("state",1);
			ret.put("info","");
		} catch (Exception e) {
		}
		
    	return new ModuleResult(ret);
    }
    
    
    /**
     * Copies one file onto the end of save_file in 4096-byte chunks, creating the target if
     * absent; returns false only when the source is missing, and I/O errors propagate to the
     * caller.
     */
    public boolean concat_file_one(String file,String save_file) throws Exception
    {
    	File f1 = new File(file);
    	if(!f1.exists())
    	{//不存在
    		return false;
    	}
    	//追加写入的目标文件，不存在则创建
        File f2 = new File(save_file);

        FileInputStream fis = new FileInputStream(f1);
        byte[] b = new byte[4096];
        FileOutputStream f = new FileOutputStream(f2,true);
        int len =0;
        try {
            while((len = fis.read(b)) != -1 ){
                f.write(b, 0, len);
            }
        } finally {
            //关闭流
            fis.close();
            f.close();
        }
        
        MyLog.d("dgw_concat_files","合并完成"+file+"###"+save_file);
        return true;
    }
    
    /**
	 * 创建新的目录path
	 * @param moduleContext
	 */
	public ModuleResult jsmethod_mkdir_path_sync(UZModuleContext moduleContext)
	{
        String path = moduleContext.optString("path");
        File f = new File(path);
        if(!f.exists()){
            // mkdirs also creates any missing parent directories.
            f.mkdirs();
        }
        MyLog.d("dgw","jsmethod_mkdir_path_sync"); 
        JSONObject ret = new JSONObject();
		try
		{
			// Reports existence after the attempt, so it is also true when the path already exists
			// as a plain file.
			ret.put("state", f.exists());
		} catch (Exception e)
		{
		}
        return new ModuleResult(ret);
	}
	
	/**
	 * 检查文件或目录是否存在path
	 * @param moduleContext
	 */
	public ModuleResult jsmethod_chk_file_exist_sync(UZModuleContext moduleContext)
	{
        String path = moduleContext.optString("path");
        File f = new File(path);
        JSONObject ret = new JSONObject();
		try
		{
	        // True for a file or a directory alike.
	        ret.put("state", f.exists());
		} catch (Exception e)
		{
		}
        return new ModuleResult(ret);
	}

}
