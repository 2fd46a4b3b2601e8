/*
 * Installs a process-wide handler for uncaught exceptions that turns a crash into a text report,
 * posts it with device parameters to a log endpoint on a background thread, then hands the crash
 * to the handler installed before it or kills the process. init must be called first: it saves the
 * previous handler and builds the report thread, which uncaughtException uses without a null
 * check. The report thread and the crashing thread share the request, crash thread and exception
 * through instance fields.
 */
package com.bg.sdk.common;

import android.content.Context;

import com.bg.sdk.common.helper.BGParamsHelper;
import com.sysavan.http.Request;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class BGCrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static BGCrashHandler mInstance = new BGCrashHandler();

    private Context mContxt;

    private Thread.UncaughtExceptionHandler mDefaultCarshHandler;
    private Request mRequest;
    private Thread reportThread;
    private Thread crashThread;
    private Throwable crashException;

    public static BGCrashHandler getInstance() {
        return mInstance;
    }

    private BGCrashHandler() {
    }

    public void init(Context context) {
        //获取系统默认的异常处理器
        mDefaultCarshHandler = Thread.getDefaultUncaughtExceptionHandler();
        //将当前实例设置为系统默认的异常处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
        //获取Context，方便内部使用
        mContxt = context.getApplicationContext();

        // Built once but started only on the first crash: it sends mRequest, then forwards the
        // saved crash to the previous handler or kills the process, so shutdown can also be driven
        // from this thread.
        reportThread = new Thread(new Runnable() {
            @Override
            public void run() {
                httpUrlConnPost(mRequest);
                if (mDefaultCarshHandler != null && crashThread != null && crashException != null) {
                    BGLog.d("关闭程序方式：DefaultCarshHandler");
                    mDefaultCarshHandler.uncaughtException(crashThread, crashException);
                } else {
                    BGLog.d("关闭程序方式：killProcess");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
    }

    /**
     * 当程序中有未被捕获的异常，系统将会自动调用uncaughtException方法
     * thread为出现未捕获异常的线程，ex为未捕获的异常。
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Stored in fields so the report thread can forward the same crash.
        crashThread = thread;
        crashException = ex;

        StackTraceElement[] trace = ex.getStackTrace();
        StringBuilder sb = new StringBuilder();
        // The report holds the SDK version, the exception and each frame on its own line prefixed
        // with at, then the cause and its frames; "Caused by:" follows the last frame with no line
        // break and reads "Caused by:null" when there is no cause.
        sb.append("发生了崩溃,SDK版本:" + BGParamsHelper.getSDKVersion() + "\n");
        sb.append(ex.toString());
        for (StackTraceElement traceElement : trace) {
            sb.append("\nat " + traceElement);// 打印报警中的每一行
        }
        sb.append("Caused by:");
        sb.append(ex.getCause());
        if (ex.getCause() != null) {
            trace = ex.getCause().getStackTrace();
            for (StackTraceElement traceElement : trace) {
                sb.append("\nat " + traceElement);// 打印报警中的每一行
            }
        }
        String crashMsg = sb.toString();
        BGLog.e(sb.toString());
        ex.printStackTrace();

        String type = "EXCEPTION";
        // Reports whose text mentions any of these package prefixes are sent as ERROR, all others
        // as EXCEPTION.
        if (crashMsg.contains("com.prisara") || crashMsg.contains("com.bg") || crashMsg.contains("com.sysavan")) {
            type = "ERROR";
        }
        mRequest = Request.create();
        // Device parameters are extended with the log type and the full report text and stored in
        // mRequest before the thread starts, so the thread reads a complete request.
        Map<String, String> params = BGParamsHelper.deviceParams();
        params.put("log_type", type);
        params.put("content", sb.toString());
        mRequest.setParams(params);

        // A second crash finds the report thread already started; it is passed on below.
        if (reportThread.getState() == Thread.State.NEW) {
            reportThread.start();
        }
        try {
            // Gives the report thread up to 10 seconds to post before this thread hands the crash
            // on.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //因为我们自定义的崩溃处理方式，所以最后需要将错误传递给系统处理，这里的mDefaultCarshHandler就是系统默认的异常处理器
        if (mDefaultCarshHandler != null) {
            mDefaultCarshHandler.uncaughtException(thread, ex);
            //如果系统提供了默认的异常处理器，则交给系统去结束我们的程序，否则就由我们自己结束自己
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    /**
     * Kept as a field so the finally block below can disconnect it.
     */
    HttpURLConnection urlConnection;

    /**
     * Sends the request body as UTF-8 in a POST with 5-second connect and read timeouts and logs
     * the reply; an error status of 400 or above makes getInputStream throw, so the error stream
     * is read instead. Failures are only logged, so the report thread goes on to its shutdown
     * step.
     */
    private void httpUrlConnPost(Request request) {
        InputStream in = null;
        OutputStream os = null;
        /* 构造请求 */
        BufferedOutputStream dos = null;
        URL url = null;
        try {
            String urlPath = "http://sdk.sdkhost.example/v2/report/log";
            url = new URL(urlPath);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setReadTimeout(5 * 1000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.connect();

            os = urlConnection.getOutputStream();
            dos = new BufferedOutputStream(os);
            if (null != request) {
                dos.write(request.getRequestBodyString().getBytes("utf-8"));
                BGLog.d("请求地址:" + url);
                BGLog.d("请求数据:" + request.getParams());
            }


            dos.flush();


            int respCode = urlConnection.getResponseCode();

            // getResponseCode gives -1 when the response is not valid HTTP; turning it into an
            // exception sends it to the outer catch.
            if (respCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            try {

                in = urlConnection.getInputStream();

                BGLog.d("上报异常--成功:" + getContent(in));
            } catch (IOException e) {
                in = urlConnection.getErrorStream();

                BGLog.d("上报异常--失败:" + getContent(in));
            }

        } catch (Exception e) {

            e.printStackTrace();
            BGLog.d("上报异常--失败：" + e.toString());


        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (dos != null) {
                    dos.close();
                }
                if (null != in) {
                    in.close();
                }
                urlConnection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Reads line by line, ending each line with a newline, and closes the stream; a read error
     * keeps whatever was read before it.
     */
    private String getContent(InputStream is) {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line = null;
        StringBuilder sb = new StringBuilder();
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }
}
