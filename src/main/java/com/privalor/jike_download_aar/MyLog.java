/*
 * Wraps Log.d so that all debug output can be switched off through is_print.
 */
package com.privalor.jike_download_aar;

import android.util.Log;

// 带有变量控制输出的类
public class MyLog {

    static boolean is_print=true;// false，时候不打印输出
    static void d(String tag,String message)
    {
        if(is_print)
        {
            Log.d(tag, message);
        }

    }

}
