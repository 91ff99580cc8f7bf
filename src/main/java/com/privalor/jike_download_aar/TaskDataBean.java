/*
 * Holds one child download's total and downloaded byte counts and turns them into a completed
 * fraction, which get_task_process sums into group progress.
 */
package com.privalor.jike_download_aar;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TaskDataBean {
    protected long file_size = 0;//文件总大小
    protected long has_download_size = 0;//已经下载大小

    public long get_file_size()
    {
    	return file_size;
    }
    
    public long set_file_size(long size)
    {
    	file_size = size;
    	return file_size;
    }

    public long get_has_download_size()
    {
    	return has_download_size;
    }
    
    public long set_has_download_size(long size)
    {
    	has_download_size = size;
    	return has_download_size;
    }
    
    
    public float get_has_download_rate()
    {
    	// An unknown or zero size yields 0.
    	if(file_size <= 0)
    	{
    		return 0;
    	}
    	// US symbols give a dot separator that Float.parseFloat accepts; rounding down makes 999
    	// of 1000 bytes 0.99, never 1.00.
    	DecimalFormat    df   = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
    	df.setRoundingMode(RoundingMode.DOWN);
    	float r = Float.parseFloat(df.format(has_download_size*1.0/file_size));
    	return r;
    }
}
