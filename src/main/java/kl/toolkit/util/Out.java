/*
 * Static helpers that write debug and error text to the Android log under one tag, send throwables
 * to Umeng analytics, and write a bitmap to a file stream as JPEG. The print overloads turn their
 * argument into text and pass it to print(String), so every one of them logs at debug level under
 * that tag.
 */
package kl.toolkit.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import kl.toolkit.annotation.ReleaseModiffy;

public class Out{

    final static String TAG = "debug_KL";

    /**
     * A null message is replaced by fixed text, so the overloads that pass through here always log
     * something.
     */
    public static void print(String msg){
        Log.d(TAG, msg == null?"msg is null": msg);
    }
    public static void print(float f){
        print(String.valueOf(f));
    }
    public static void print(int i){
    	print(String.valueOf(i));
    }
    public static void print(boolean flag){
        print(String.valueOf(flag));
    }
    /**
     * This overload uses the full class name, while the Class and int overloads use the simple
     * name; a null obj throws.
     */
    public static void print(Object obj,String msg){
        print(obj.getClass().getName() + "-->" + msg);
    }
    
    public static void printLifeCycle(Object obj,String msg){
    	Log.d("lifeCycle",obj.getClass().getName() + "-->" + msg);	
    }
    
    public static void print(Class cls,String msg){
        print(cls.getSimpleName() + "-->" + msg);
    }
	public static void print(Object objectP, int i) {
        print(objectP.getClass().getSimpleName() + "-->" + i);
	}
	
	public static void print(Throwable e)
	{
		// the log takes no null message, and many exceptions have none
		Log.e(TAG, String.valueOf(e.getMessage()));
	}
	
    public static void report(Context ctx, Throwable ex){
    	MobclickAgent.reportError(ctx, ex);
    }

    /**这个是不会发生真正崩溃的异常, 加这个接口用于统计错误率, 并且上报了自定义异常内容*/
    public static void reportNotCrash(Context ctx, Throwable ex){
    	// The prefix marks the report as handled, and the original throwable stays attached as the
    	// cause.
    	report(ctx, new Exception( "kl:this has catched," + ex.getMessage(), ex));
    }
	@ReleaseModiffy(description="remove throw exception")
	public static void printError(String err)
	{
        try {
            // Throwing and catching its own exception puts the caller's stack into the log without
            // ending the caller's flow.
            throw new RuntimeException(err);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e(TAG, ex.getMessage());
        }
	}
	public static void printInfo(String info)
	{
		Log.i(TAG, info);
	}
	
    /**
     * Writes at JPEG quality 100 through a 16 KB buffer and then closes the caller's stream, so
     * the caller must not use it afterwards.
     */
    public static void saveBitmap(FileOutputStream out, Bitmap bitmap) {
            BufferedOutputStream bos = new BufferedOutputStream(out, 16 * 1024);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            try {
                    // An IOException from flush skips both closes.
                    bos.flush();
                    bos.close();
                    out.close();
            } catch (IOException e) {  
            	e.printStackTrace();
            }
    }

}
