/*
 * Carries HTTP headers through intent extras, stored as a JSON string; Serializable lets
 * onStartCommand read it back with getSerializableExtra.
 */
package com.privalor.jike_download_aar;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

// 自定义网络的头部信息
public class HttpHeader implements Serializable {
    String http_header;//json字符串
//    http 头部的json


//    获取所有的
    public JSONObject getAll()
    {
        JSONObject jsonObject=null;
        try {
            // A malformed string is caught and logged, and getAll then returns null.
            jsonObject=new JSONObject(http_header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    //    赋值所有的
    public void setAll(JSONObject j)
    {
        this.http_header=j.toString();
    }

}
