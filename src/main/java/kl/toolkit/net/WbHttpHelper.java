/*
 * Sends HTTP requests to a configured API on a shared thread pool and hands results to a listener
 * on the main thread. The requestCall overloads fill in defaults and build a NetWorkTask; its run
 * notifies the listener and the progress view, then executes it. doInBackground builds a GET or
 * POST. Failures travel as Throwables through publishProgress to onProgressUpdate, which reports
 * them and cancels the task. Successes reach onPostExecute as a raw string or parsed JSON, and
 * with autoReRun set a failed attempt hands a wiseClone to the application's network-change
 * receiver. getImg fetches raw bytes on its own pool, and both pools run queued work newest-first.
 */
package kl.toolkit.net;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kl.toolkit.annotation.WaitForImporovement;
import kl.toolkit.fragment.IProgress;
import kl.toolkit.util.Out;
import kl.toolkit.util.Tiffany;
import kl.toolkit.util.WbApplication;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * 网络接口辅助类，用于快速调用接口
 */
public class WbHttpHelper {


    public static class API {


    }

    public static final String LOGTAG = "klnetwork";
    /**
     * Result sentinel for a missing connection; onPostExecute drops any result equal to it, so the
     * listener gets no response call.
     */
    public static final String NetWorkDisable = "network disable";
    /**
     * Result sentinel for any status outside 200–399, including 404 and not just 500;
     * onPostExecute drops it like NetWorkDisable.
     */
    public static final String ServerException500 = "ServerException500";


    /**
     * 网络连接返回监听
     *
     */
    public interface WBHttpApi {
        /**
         * 网络json结果返回
         * @param data
         */
        public void onResponse(ResponseJsonMessage data);
        /**
         *网络结果字串
         *
         * @param data
         *  */
        public void onResponseInString(String data);

        /**
         * 异常捕获
         */
        public void onExceptionThrow(Throwable e);
        /**
         * 请求之前操作
         */
        public void beforeRequest();
    }

    /**
     * 网络连接返回监听，这个是任意内容请求监听
     *
     */
    public interface onResponse {
        /**
         * 网络结果返回
         */
        public void resultBack(Object data);
    }

    /**
     * image 类型内容请求
     *
     */
    public interface onImageBack {
        /**
         * Called on the main thread only when bytes were read; a failed fetch never reaches it.
         */
        public void resultBack(String url, byte[] data);
    }

    /**
     * Defaults to JSON mode and a GET of CLIENT_API plus method, with no body and no progress
     * view.
     */
    public NetWorkTask requestCall(Context context, String method, WBHttpApi listener) {
        return requestCall(context, method, listener, false);
    }

    public NetWorkTask requestCall(Context context, String method, WBHttpApi listener, boolean raw) {
        return requestCall(context, method, listener, raw, true,false);
    }

    public NetWorkTask requestCall(Context context, String method, WBHttpApi listener, boolean raw, IProgress mViewProgress) {
        return new NetWorkTask(context, method, null, listener, raw, true,false, mViewProgress).run();
    }

    public NetWorkTask requestCall(Context context, String method, WBHttpApi listener, IProgress mViewProgress) {
        return requestCall(context, method, listener, false, mViewProgress);
    }

    /**
     * isHttps chooses CLIENT_API_HTTPS over CLIENT_API as the base that method is appended to.
     */
    public NetWorkTask requestCall(Context context, String method, WBHttpApi listener, boolean raw, boolean isGet,boolean isHttps) {
        return requestCall(context, method, null, listener, raw, isGet,isHttps, null);
    }

    /**
     * Forms that take a data list default to a POST over the plain CLIENT_API base.
     */
    public NetWorkTask requestCall(Context context, String method, List<NameValuePair> data, WBHttpApi listener, boolean raw) {
        return requestCall(context, method, data, listener, raw, null);
    }


    public NetWorkTask requestCall(Context context, String method, List<NameValuePair> data, WBHttpApi listener, boolean raw, IProgress mViewProgress) {
        // A null list only logs; the POST is still sent, just without a body.
        if (data == null) {
            Out.print("fuck data");
        }
        return requestCall(context, method, data, listener, raw, false,false, mViewProgress);
    }

    public NetWorkTask requestCall(Context context, String method, List<NameValuePair> data, WBHttpApi listener, boolean raw, boolean isGet,boolean isHttps, IProgress mViewProgress) {
        NetWorkTask netWorkTask = new NetWorkTask(context, method, data, listener, raw, isGet,isHttps, mViewProgress);
        return netWorkTask.run();
    }

    /**
     * Sends to url exactly as given, as a GET, with autoReRun left false, so failures are not
     * queued for a rerun.
     */
    public NetWorkTask requestCall(Context context,String url, boolean isRaw, WBHttpApi listener) {
        NetWorkTask netWorkTask = new NetWorkTask(context,url,isRaw, listener);
        return netWorkTask.run();
    }


    /**
     * Separate pool for image fetches, sized like the request pool, so images and API calls don't
     * wait in the same queue.
     */
    public static final Executor IMG_EXECUTOR = new PriorityExecutor(NetWorkTask.CORE_POOL_SIZE,
            NetWorkTask.MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(128),new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r);
                }
            });
    /**
     * 请求图像内容,参数是url
     */
    public static void getImg(String url, final onImageBack listener) {
        // The result pairs the url with the bytes so the main-thread callback can tell which image
        // arrived.
        AsyncTask<String, Void, Object[]> getBitmap = new AsyncTask<String, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(String... params) {
                Log.d("debug_net", "get img from server");

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(params[0]);
                byte[] result = null;
                try {
                    HttpResponse response = httpClient.execute(httpGet);
                    int code = response.getStatusLine().getStatusCode();
                    Out.print("code:" + code);

                    // Redirect codes count as success here too; any other code leaves result null.
                    if (code >= 200 && code < 400) {
                        result = EntityUtils.toByteArray(response.getEntity());
                        Out.print(httpGet.toString());
                    }

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return new Object[]{params[0], result};

            }

            @Override
            protected void onPostExecute(Object[] rawResult) {
                // A null result fails the instanceof byte[] test, so failed fetches only log and
                // the listener is never called.
                if (rawResult[0] instanceof String
                        && rawResult[1] instanceof byte[]) {
                    listener.resultBack((String) rawResult[0],
                            (byte[]) rawResult[1]);
                } else {
                    Log.d("debug_net", "exception::in WbHttpHelper getImg 100648");
                }
            }
        };
        getBitmap.executeOnExecutor(IMG_EXECUTOR,url);
    }

    /**
     * One request attempt. Cloneable is declared, but retries go through wiseClone, because an
     * AsyncTask instance executes only once.
     */
    public static class NetWorkTask extends AsyncTask<String, Object, String> implements Cloneable {
        private static final String LOG_TAG = "NetWorkTask";


        /**
         * For example, 4 processors give 5 core threads and at most 9 threads.
         */
        static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
        private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
        private static final int KEEP_ALIVE = 1;

        /**
         * Names threads "AsyncTask #1", "AsyncTask #2" and so on, numbered across the whole
         * process.
         */
        private static final ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
            }
        };

        /**
         * 128 is only the initial capacity: a PriorityBlockingQueue is unbounded, so offers never
         * fail and the pool does not grow past its core threads.
         */
        @WaitForImporovement(description = "\ufffd\u053a\ufffd\u04aa\ufffd\u053c\ufffd\u0434\ufffd\u07f3\u0333\ufffd")
        private static final PriorityBlockingQueue<Runnable> sPoolWorkQueue =
                new PriorityBlockingQueue<Runnable>(128);


        /**
         * Shared by every NetWorkTask; PriorityExecutor wraps each task so the priority queue can
         * order it.
         */
        public static final Executor MYTHREAD_POOL_EXECUTOR
                = new PriorityExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

        Context context;
        String method;
        List<NameValuePair> data;
        WBHttpApi listener;
        boolean raw;
        /**
         * The true default only matters for the url constructor, which never sets isGet, so those
         * tasks are GETs.
         */
        boolean isGet = true;
        boolean isHttps;
        IProgress viewProgress;
        /**
         * Counts run calls, and wiseClone carries the count over, so it holds attempts for one
         * logical request.
         */
        int runtime = 0;
        /**
         * When true, each failed attempt that isn't cancelled gives a fresh clone to the
         * application's NetWorkChange receiver.
         */
        boolean autoReRun;
        /**
         * When non-empty it replaces the base-plus-method address entirely.
         */
        String url;
        /**
         * Shared by all tasks and incremented once per doInBackground.
         */
        static int requestCount = 1;



        protected NetWorkTask() {

        }

        /**
         * Two tasks are equal when their toString hashes match. That covers context, method, data
         * pairs, listener class and flags, but not url or runtime.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof NetWorkTask)
                return o.hashCode() == this.hashCode();
            return super.equals(o);
        }

        @Override
        public int hashCode() {

            return toString().hashCode();
        }

        /**
         * Builds the identity string used by hashCode and equals; the listener contributes only
         * its class name, not the instance.
         */
        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder(context.toString());
            stringBuilder.append(method);
            if(data != null) {
                 for(NameValuePair nv : data){
                    stringBuilder.append(nv.getName()).append(":").append(nv.getValue());
                }
            }
            if(listener != null){
                stringBuilder.append(listener.getClass().getName());
            }
            stringBuilder.append(isGet);
            stringBuilder.append(isHttps);
            stringBuilder.append(raw);


            return stringBuilder.toString();
        }

        /**
         * Tasks built this way rerun automatically unless setAutoReRun(false) is called before a
         * failure.
         */
        public NetWorkTask(Context context, String method,List<NameValuePair> data, WBHttpApi listener, boolean raw, boolean isGet,boolean isHttps, IProgress mViewProgress) {
            this(context,method,data,listener,raw,isGet,isHttps,mViewProgress,true);
        }

        /**
         * Set only by the full constructor from the application configuration; the url constructor
         * leaves both unset, since a non-empty url bypasses them.
         */
        String CLIENT_API ;
        String CLIENT_API_HTTPS ;

        public NetWorkTask(Context context, String method,List<NameValuePair> data, WBHttpApi listener, boolean raw, boolean isGet,boolean isHttps, IProgress mViewProgress,boolean autoRerun) {
            this.context = context;
            this.method = method;
            this.data = data;
            this.listener = listener;
            this.raw = raw;
            this.isGet = isGet;
            this.isHttps = isHttps;
            this.viewProgress = mViewProgress;
            this.autoReRun = autoRerun;
            // The application context must be a WbApplication, or this cast throws.
            WbApplication application = (WbApplication)context.getApplicationContext();
            CLIENT_API = application.getAppConfiguration().getCLIENT_API();
            CLIENT_API_HTTPS = application.getAppConfiguration().getCLIENT_API_HTTPS();
        }

        /**
         * Reads no base URLs and leaves autoReRun false, so failures aren't queued for a rerun.
         */
        public NetWorkTask(Context context, String url, boolean isRaw, WBHttpApi listener) {
            this.context = context;
            this.url = url;
            this.raw = isRaw;
            this.listener = listener;
        }

        public int getRuntime() {
            return runtime;
        }

        public void setViewProgress(IProgress viewProgress) {
            this.viewProgress = viewProgress;
        }

        public boolean isViewProgressNull() {
            return viewProgress == null;
        }


        /**
         * An AsyncTask can only be executed once, so a retry has to be a new instance. The clone
         * keeps runtime, so the attempt count carries over, and url, so it asks what this task
         * asked. It goes through the 8-argument constructor, so autoReRun is always true on the
         * clone and the base URLs are read from the application configuration again.
         */
        public NetWorkTask wiseClone(){
            NetWorkTask netWorkTask = new NetWorkTask(this.context,this.method,this.data,this.listener,this.raw,this.isGet,this.isHttps,this.viewProgress);
            netWorkTask.runtime = this.runtime;
            netWorkTask.url = this.url;
            return netWorkTask;
        }


        public void setAutoReRun(boolean flag){
            this.autoReRun = flag;
        }

        /**
         * Called on the main thread: beforeRequest and progressing run there before the work is
         * queued. A second call on the same instance fails inside AsyncTask, so use wiseClone to
         * retry.
         */
        public NetWorkTask run(boolean isProgress){
            runtime++;

            //非正常退出，直接按钮，点击返回键等等，这里就不把内存浪费在执行网络请求
            if(context instanceof Activity){
                Activity activity = (Activity)context;
                if(activity.isFinishing()) {
                    // Cancelled before it ever executes, so onCancelled runs.
                    cancelImmediately();
                    return this;
                }
            }

            if(listener != null)
                listener.beforeRequest();
            // isProgress false skips starting the indicator, but onProgressUpdate and
            // onPostExecute still call progressed.
            if(viewProgress != null && isProgress)
                viewProgress.progressing();
            executeOnExecutor(MYTHREAD_POOL_EXECUTOR, method);
            return this;
        }

        public NetWorkTask run(){

            return run(true);
        }


        /**
         * Runs on the main thread in place of onPostExecute once the task is cancelled, whether by
         * cancelImmediately or by onProgressUpdate after an error.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The listener is kept for a clone that runs the request again (BaseFragment.onStart);
            // isCancelled already keeps progress and results from this task away from it.
            Out.print(this,"oncancelled");
            System.gc();
        }

        /**
         * cancel(true) interrupts the worker if it is already running. The indicator is closed
         * here because onProgressUpdate and onPostExecute skip progressed on a cancelled task.
         */
        public void cancelImmediately(){
            cancel(true);
            Out.print(this,"status: "+getStatus());
            Out.print(toString()+" cancel");
            if (viewProgress != null)
                viewProgress.progressed();
        }

        /**
         * Runs on a pool thread. It returns the body text on success, a sentinel for no network or
         * a bad status, and null after an exception. Errors go out through publishProgress, not
         * the return value.
         */
        @WaitForImporovement(description = "\ufffd\ufffd\u01f0\u05bb\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u06bc\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd\ufffd\u00b7\ufffd\ufffd\u02a3\ufffd\ufffd\ufffd\ufffd\u01f6\ufffd\ufffd\u06b7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0277\ufffd\ufffd\u02a3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05bf\ufffd\ufffd\u0537\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00b7\ufffd\ufffd\ufffd")
        @Override
        protected String doInBackground(String... params) {
            requestCount++;

            String result = null;
            if (!Tiffany.isNetworkAvailabel(context)) {
                // Reaches onProgressUpdate, which shows a toast, calls onExceptionThrow and
                // cancels, but only if there is a listener.
                publishProgress(new KLException.NoNetworkException(NetWorkDisable));

                if(autoReRun ) {
                    NetWorkChange netWorkChange = ((WbApplication) context.getApplicationContext()).getNetWorkChangeReceiver();
                    netWorkChange.addNetWorkTask(this.wiseClone());
                }


                Out.print(WbHttpHelper.class, "NetWorkDisable");
                result = NetWorkDisable;

            } else {

                HttpClient httpClient = new DefaultHttpClient();
                HttpUriRequest request;
                // Stays empty when url is set, so the log line below then shows only method.
                String baseUrl = "";

                //如果url不为空  就不理会  CLIENT_API 这一回事；

                if(Tiffany.isStringEmpty(url)){

                    if (isHttps) {
                        baseUrl = CLIENT_API_HTTPS;

                    } else {
                        baseUrl = CLIENT_API;

                    }
                }

                // Either url alone or base plus method; for example, CLIENT_API ending in "/" and
                // method "user/list" give CLIENT_API + "user/list".
                if (isGet) {  //get请求
                    if(!Tiffany.isStringEmpty(url)){
                        request = new HttpGet(url);
                    }else {
                        request = new HttpGet(baseUrl + method);
                    }

                } else {    //post请求
                    if(!Tiffany.isStringEmpty(url)){
                        request = new HttpPost(url);
                    }else {
                        request = new HttpPost(baseUrl + method);
                    }
                    // Pairs are form-encoded as UTF-8, and every pair is logged in plain text.
                    if (data != null) {
                        UrlEncodedFormEntity p_entity = null;
                        try {
                            p_entity = new UrlEncodedFormEntity(data, "UTF-8");
                            ((HttpPost) request).setEntity(p_entity);
                            String tmps = "";
                            for (NameValuePair nv : data) {
                                tmps += nv.getName() + ":" + nv.getValue() + " ";
                            }
                            Log.d("debug_net", tmps);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // An encoding failure is reported, but this thread still sends the
                            // POST without a body unless the resulting cancel interrupts it first.
                            publishProgress(e);
                        }

                    } else {
                        Log.d("debug_net", "data is null");
                    }
                }
                Log.d("debug_net", request.getURI().toString());
                // Set on GET requests as well as POSTs.
                request.setHeader("content-type",
                        "application/x-www-form-urlencoded");
                try {

                    HttpResponse response = httpClient.execute(request);
                    int code = response.getStatusLine().getStatusCode();

                    Out.print(this, baseUrl+method + " code:" + code);

                    // Both branches read the body so it can be logged. A failing status then sends
                    // an HttpException carrying the numeric code and replaces the body with the
                    // ServerException500 sentinel.
                    if (code >= 200 && code < 400) {
                        result = EntityUtils.toString(response.getEntity());
                        Log.d("debug_net", "raw string result is :" + result);
                    } else {
                        result = EntityUtils.toString(response.getEntity());
                        Log.d("debug_net", "raw string result is :" + result);
                        publishProgress(new HttpException(code + ""));
                        result = ServerException500;
                    }
                } catch (ClientProtocolException e) {
                    Out.print("kl:here is WbHttpHelper ClientProtocolException 110");
                    e.printStackTrace();
                    // A cancelled task neither reports the error nor queues a clone.
                    if (!isCancelled()) {
                        publishProgress(e);

                        if(autoReRun) {
                            NetWorkChange netWorkChange = ((WbApplication) context.getApplicationContext()).getNetWorkChangeReceiver();
                            netWorkChange.addNetWorkTask(this.wiseClone());
                        }

                    }
                } catch (ConnectTimeoutException e) {
                    // The timeout toast is posted to the main thread directly, so it appears even
                    // when there is no listener.
                    Out.print("kl:here is WbHttpHelper ConnectTimeoutException 111");
                    e.printStackTrace();
                    if (!isCancelled()) {
                        publishProgress(e);
                        // Toast needs a Looper, and this is a pool thread, so the main thread
                        // shows it.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3 \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f2\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT).show();
                            }
                        });
                        Out.print("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3 \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f2\ufffd\ufffd\ufffd\ufffd\ufffd" + toString());

                        if(autoReRun) {
                            NetWorkChange netWorkChange = ((WbApplication) context.getApplicationContext()).getNetWorkChangeReceiver();
                            netWorkChange.addNetWorkTask(this.wiseClone());
                        }
                    }

                } catch (IOException e) {
                    // ClientProtocolException and ConnectTimeoutException are both IOException
                    // subtypes, so their catches must come before this one or they would be
                    // unreachable.
                    Out.print("kl:here is WbHttpHelper IOException 112");
                    e.printStackTrace();
                    if (!isCancelled()) {
                        if(autoReRun) {
                            NetWorkChange netWorkChange = ((WbApplication) context.getApplicationContext()).getNetWorkChangeReceiver();
                            netWorkChange.addNetWorkTask(this.wiseClone());
                        }
                        publishProgress(e);
                    }

                } catch (ParseException e) {
                    // Thrown while reading the body as text; unlike the I/O cases, it is reported
                    // but never queued for a rerun.
                    Out.print("kl:here is WbHttpHelper ParseException 113");
                    e.printStackTrace();
                    if (!isCancelled()) {
                        publishProgress(e);
                    }
                }
            }
            // After any caught exception result is still null, and onPostExecute returns early on
            // null.
            return result;
        }

        /**
         * Runs on the main thread for each publishProgress. Every update closes the indicator
         * first, because in this class progress values only ever carry errors.
         */
        @Override
        protected void onProgressUpdate(Object... progress) {

            if (!isCancelled() && viewProgress != null)
                viewProgress.progressed();

            // Errors are dropped when there is no listener, and the task is then not cancelled, so
            // onPostExecute still runs and ignores the sentinel result.
            if (progress[0] instanceof Throwable && listener != null && !isCancelled()) {

                if (progress[0] instanceof KLException.NoNetworkException) {
                    Out.print("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3 \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f2\ufffd\ufffd\ufffd\ufffd\ufffd");
                    Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3 \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f2\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT).show();
                } else if (progress[0] instanceof KLException.ServerException) {
                    Out.print("\ufffd\ufffd\ufffd\u053d\u05f6\ufffd\ufffd\ufffd\u02be\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd500\ufffd\ufffd\ufffd\ufffd");
                    Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3 \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f2\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT).show();
                }

                listener.onExceptionThrow((Throwable) progress[0]);
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
                // listener gets no success call after an error.
                cancel(true);
            }

        }

        /**
         * Closes the indicator, then delivers only real bodies. Null, empty, sentinel and
         * cancelled results all end here without a listener call.
         */
        @Override
        @WaitForImporovement(description = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd\ufffd\ufffd\u04aa\ufffd\u0436\ufffd\ufffd\u01f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01f5\u0137\ufffd\ufffd\ufffd\ufffd\ufffd")
        protected void onPostExecute(String result) {
            if(result == null){
                Out.print("result is null");
            }

            if (!isCancelled() && viewProgress != null)
                viewProgress.progressed();

            if (result == null || isCancelled() || result.equals(NetWorkDisable) || result.equals(ServerException500))
                return;

            if(Tiffany.isStringEmpty(result))
                return;

            if (listener != null) {
                // Raw mode hands the body over untouched; otherwise URL-decoding turns "+" into a
                // space, so a body "a+b" becomes "a b" before parsing.
                if (raw) {
                    listener.onResponseInString(result);
                } else {
                    try {
                        // In non-raw mode the body is URL-decoded as UTF-8 before JSON parsing.
                        // A body that can't be decoded or parsed reaches the listener as an
                        // exception.
                        listener.onResponse(new ResponseJsonMessage(URLDecoder.decode(result, "UTF-8")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onExceptionThrow(e);
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a charset every Java runtime must support, so this branch only
                        // prints.
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                        listener.onExceptionThrow(e);
                    }

                }
            }
        }
    }

    /**
     * Makes any Runnable Comparable so the PriorityBlockingQueue can order it. AsyncTask's own
     * task object isn't Comparable and would make the queue throw a ClassCastException.
     */
    static class PriorityRunnableWrapper implements Runnable,Comparable<PriorityRunnableWrapper>{

        Runnable r;
        /**
         * Taken when the wrapper is made, that is, when execute is called.
         */
        long addedTime;

        public PriorityRunnableWrapper(Runnable r) {
            this.r = r;
            addedTime = System.nanoTime();
        }

        @Override
        public void run() {
            r.run();
        }

        /**
         * A later addedTime sorts first: with times 10 and 20, the 20 task compares as -1 and runs
         * before the 10 task, so queued work runs newest-first.
         */
        @Override
        public int compareTo(PriorityRunnableWrapper another) {
            if(addedTime == another.addedTime){
                return 0;
            }else if(addedTime - another.addedTime > 0){
                return -1;
            }else{
                return 1;
            }
        }
    }

    /**
     * Every Runnable passed to execute is wrapped, including those from
     * AsyncTask.executeOnExecutor, so the priority queue only ever holds PriorityRunnableWrapper.
     */
    static class PriorityExecutor extends ThreadPoolExecutor {

        public PriorityExecutor(int corePoolSize, int maximumPoolSize, int keepAliveTime, TimeUnit unit, PriorityBlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        @Override
        public void execute(Runnable command) {
            super.execute(new PriorityRunnableWrapper(command));
        }
    }


}
