/*
 * Runs one HTTP request on a background task and passes the response body to an HttpResponseKL
 * callback when it completes. Callers build it through Builder, which requires an HttpRequestKL.
 * The constructor wraps both callbacks in a WBHttpApi adapter for the parent class. doInBackground
 * checks connectivity, executes requestKL.request with a new DefaultHttpClient and reports
 * failures through publishProgress. When autoReRun is set, it also registers a wiseClone copy with
 * the application's NetWorkChange receiver. onPostExecute then notifies the progress view, shows a
 * toast for the sentinel results and forwards any non-empty body.
 */
package kl.toolkit.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import kl.toolkit.annotation.WaitForImporovement;
import kl.toolkit.fragment.IProgress;
import kl.toolkit.util.Out;
import kl.toolkit.util.Tiffany;
import kl.toolkit.util.WbApplication;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetWorkTask2 extends WbHttpHelper.NetWorkTask {
    /**
     * Leaves requestKL and responseKL null, since only the parent's default constructor runs.
     */
    protected NetWorkTask2() {
        super();
    }

    @Override
    public WbHttpHelper.NetWorkTask wiseClone() {
        // Builds a separate task with the same callbacks, flags and progress view, so the receiver
        // holds its own instance rather than this one.
        NetWorkTask2 netWorkTask = new NetWorkTask2(context, requestKL, responseKL, raw, viewProgress, autoReRun);
        // runtime is not a constructor argument, so it is copied by hand.
        netWorkTask.runtime = runtime;
        return netWorkTask;
    }


    @Override
    public boolean equals(Object o) {
        // Two NetWorkTask2 objects count as equal only when their hashCode values match; hashCode
        // comes from the parent or Object, since this class does not override it.
        if (o instanceof NetWorkTask2) {
            return o.hashCode() == this.hashCode();
        }
        return super.equals(o);
    }



    /**
     * The request supplies the HttpUriRequest executed in doInBackground, and its serverPath and
     * urlParams feed toString.
     */
    protected HttpRequestKL requestKL;
    protected HttpResponseKL responseKL;

    protected NetWorkTask2(Context context, HttpRequestKL requestKL,
                           HttpResponseKL responseKL, boolean isRaw, IProgress viewProgress, boolean autoRerun) {
        // The anonymous adapter reads the constructor parameters, not the fields, so it forwards
        // to the same callbacks even before the fields below are assigned.
        super(context, null, null, new WbHttpHelper.WBHttpApi() {

            @Override
            public void onResponseInString(String result) {
                responseKL.onResponseInString(result);
            }

            @Override
            public void onResponse(ResponseJsonMessage result) {
                responseKL.onResponse(result);

            }

            @Override
            public void onExceptionThrow(Throwable throwable) {
                // the Builder lets responseKL stay null
                if (responseKL != null)
                    responseKL.onExceptionThrow(throwable);
            }

            @Override
            public void beforeRequest() {
                // requestKL is non-null for any task made by Builder.build.
                requestKL.beforeRequest();
            }
        }, isRaw, true, false, viewProgress, autoRerun);
        this.requestKL = requestKL;
        this.responseKL = responseKL;
    }


    /**
     * isRaw has no setter, so every task built here is raw; autoRerun is on unless turned off.
     */
    public static class Builder {
        protected Context context;
        protected HttpRequestKL requestKL;
        protected HttpResponseKL responseKL;
        protected IProgress viewProgress;
        protected boolean isRaw = true;
        protected boolean autoRerun = true;

        public Builder(Context context) {
            this.context = context;
        }


        /**
         * Setters are named after the type they set and return this, so calls can be chained.
         */
        public Builder HttpRequestKL(HttpRequestKL requestKL) {
            this.requestKL = requestKL;
            return this;
        }

        public Builder HttpResponseKL(HttpResponseKL responseKL) {
            this.responseKL = responseKL;
            return this;
        }

        public Builder IProgress(IProgress view) {
            this.viewProgress = view;
            return this;
        }


        public Builder autoRerun(boolean autoRerun) {
            this.autoRerun = autoRerun;
            return this;
        }


        public NetWorkTask2 build() {
            // Only the request is required; context, response callback and progress view may all
            // be left null.
            if (requestKL == null) {
                throw new RuntimeException("request can not be null");
            }
            return new NetWorkTask2(context, requestKL, responseKL, isRaw,
                    viewProgress, autoRerun);
        }
    }

    @WaitForImporovement(description = "\ufffd\ufffd\u01f0\u05bb\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u06bc\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd\ufffd\u00b7\ufffd\ufffd\u02a3\ufffd\ufffd\ufffd\ufffd\u01f6\ufffd\ufffd\u06b7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0277\ufffd\ufffd\u02a3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05bf\ufffd\ufffd\u0537\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00b7\ufffd\ufffd\ufffd")
    @Override
    protected String doInBackground(String... params) {
        /** count the requests **/
        requestCount++;
        /** check the net work connection is normal **/
        if (!Tiffany.isNetworkAvailabel(context)) {
            // Reports the missing connection through publishProgress before returning the sentinel
            // string.
            publishProgress(new KLException.NoNetworkException(WbHttpHelper.NetWorkDisable));

            if (autoReRun) {
                // The application context must be a WbApplication, or this cast throws
                // ClassCastException.
                NetWorkChange receiver = ((WbApplication) context
                        .getApplicationContext()).getNetWorkChangeReceiver();
                receiver.addNetWorkTask(this.wiseClone());
            }

            Out.print(WbHttpHelper.class, "NetWorkDisable");
            // onPostExecute compares the result against this sentinel to pick its toast.
            return WbHttpHelper.NetWorkDisable;
        }

        HttpClient client = new DefaultHttpClient();
        HttpUriRequest request = requestKL.request;
        /** debug output **/
        Log.d("debug_net", request.getURI().toString());

        // setHeader replaces any content-type already set on the request.
        request.setHeader("content-type",
                "application/x-www-form-urlencoded");
        String result = null;

        try {
            /** execute the request **/
            HttpResponse httpResponse = client.execute(request);
            int code = httpResponse.getStatusLine().getStatusCode();

            Out.print(this, "code:" + code);
            // Both 2xx and 3xx count as success; a 302, for example, has its body returned as the
            // result.
            if (code >= 200 && code < 400) {
                result = EntityUtils.toString(httpResponse.getEntity());

                Log.d("debug_net", "raw string result is :" + result);
            } else {
                // An error body is read only so it can be logged; it is not returned.
                result = EntityUtils.toString(httpResponse.getEntity());

                Log.d("debug_net", "raw string result is :" + result);
                publishProgress(new HttpException(code + ""));
                // Any status outside 200..399 ends up here, for example 404 gives
                // HttpException("404"), but the returned sentinel is always ServerException500.
                return WbHttpHelper.ServerException500;
            }

        } catch (ClientProtocolException e) {
            // ClientProtocolException and ConnectTimeoutException are both IOException subclasses,
            // so their catches must come before the IOException one or they would never be
            // reached.
            Out.print("kl:here is WbHttpHelper ClientProtocolException 110");
            e.printStackTrace();

            // A cancelled task neither publishes the error nor queues a retry. In every catch
            // branch result stays null, so onPostExecute returns early.
            if (!isCancelled()) {
                publishProgress(e);

                if (autoReRun) {
                    NetWorkChange receiver = ((WbApplication) context
                            .getApplicationContext())
                            .getNetWorkChangeReceiver();
                    receiver.addNetWorkTask(this.wiseClone());
                }
            }
        } catch (ConnectTimeoutException e1) {
            Out.print("kl:here is WbHttpHelper ConnectTimeoutException 111");
            e1.printStackTrace();

            if (!isCancelled()) {
                publishProgress(e1);

                // Toast.makeText needs a Looper, and this runs on the background thread, so the
                // toast is shown from the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3 \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f2\ufffd\ufffd\ufffd\ufffd\ufffd",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                Out.print("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3 \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f2\ufffd\ufffd\ufffd\ufffd\ufffd" + this.toString());


                if (autoReRun) {
                    NetWorkChange receiver = ((WbApplication) context
                            .getApplicationContext())
                            .getNetWorkChangeReceiver();
                    receiver.addNetWorkTask(this.wiseClone());
                }
            }
        } catch (IOException e) {
            Out.print("kl:here is WbHttpHelper IOException 112");
            e.printStackTrace();
            // Unlike the branches above, this one queues the retry before publishing the error.
            if (!isCancelled()) {

                if (autoReRun) {
                    NetWorkChange receiver = ((WbApplication) context
                            .getApplicationContext())
                            .getNetWorkChangeReceiver();
                    receiver.addNetWorkTask(this.wiseClone());

                }

                publishProgress(e);
            }
        } catch (ParseException e) {

            // ParseException is unchecked and comes from reading the entity; this branch publishes
            // the error but never queues a retry.
            Out.print("kl:here is WbHttpHelper ParseException 113");
            e.printStackTrace();

            if (!isCancelled()) {

                publishProgress(e);
            }
        }

        // Holds the body after a success, or null after any caught exception.
        return result;
    }

    @WaitForImporovement(description = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd\ufffd\ufffd\u04aa\ufffd\u0436\ufffd\ufffd\u01f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01f5\u0137\ufffd\ufffd\ufffd\ufffd\ufffd")
    @Override
    protected void onPostExecute(String result) {

        if(result==null){
            Out.print("result is null");
        }
        /** for progressdialog is displaying in the view **/
        if (!isCancelled() && viewProgress != null) {
            // The progress view is notified on failure as well as success, but not after
            // cancellation.
            viewProgress.progressed();
        }

        if (result == null || isCancelled()) {
            return;
        }

        // A body that exactly equals a sentinel string is handled like the matching failure.
        if (result.equals(WbHttpHelper.NetWorkDisable)) {
            Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3 \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f2\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (result.equals(WbHttpHelper.ServerException500)) {
            Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3 \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f2\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // An empty body, as judged by Tiffany.isStringEmpty, is dropped without calling the
        // callback.
        if (Tiffany.isStringEmpty(result)) {
            return;
        }
        if (this.responseKL != null) {
            // The body goes straight to onResponseInString; this path does not use the adapter's
            // onResponse.
            this.responseKL.onResponseInString(result);
        }

    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Delegates to the parent's clone; the retry paths use wiseClone instead.
        return super.clone();
    }


    @Override
    public String toString(){
        // Joins the context, HTTP method, server path and URL parameters with no separators; the
        // timeout log line prints this value.
        StringBuilder sb = new StringBuilder(this.context.toString());
        sb.append(requestKL.request.getMethod());
        sb.append(requestKL.serverPath);
        sb.append(requestKL.urlParams);
        return sb.toString();
    }

}
