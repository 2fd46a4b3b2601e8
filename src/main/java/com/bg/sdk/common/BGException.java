/*
 * Records failed network requests: netWorkFail builds a short error code from the message and the
 * endpoint, saves details of null or timeout failures through BGSPHelper, and appends an entry to
 * a daily log file on external storage through writeExectionStringToFile, which can also be called
 * directly for other errors.
 */
package com.bg.sdk.common;

import android.os.Environment;

import com.bg.sdk.common.helper.BGSPHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * 记录网络请求失败及异常信息
 */
public class BGException {

    private final static String ERROR_FOLDER_PATH = "/sdcard/SdkErrorLogs";

    /**
     * Returns error_message, a dash and a two-digit suffix chosen by exact base URL, e.g.
     * error_message 500 for the login endpoint gives 500-05, and any unlisted URL gives 88;
     * base_url must not be null because equals is called on it.
     */
    public static String netWorkFail(String base_url, Map<String, String> params, String error_message, String message_in) {
        StringBuilder codeBuilder = new StringBuilder(error_message);
        codeBuilder.append("-");
        if (base_url.equals("http://sdk.sdkhost.example/v2/init/init")) {
            codeBuilder.append("01");
        } else if (base_url.equals("http://sdk.sdkhost.example/v2/device/start")) {
            codeBuilder.append("02");
        } else if (base_url.equals("http://sdk.sdkhost.example/v2/user/phone")) {
            codeBuilder.append("03");
        } else if (base_url.equals("http://sdk.sdkhost.example/v2/verify/send")) {
            codeBuilder.append("04");
        } else if (base_url.equals("http://sdk.sdkhost.example/v2/user/login")) {
            codeBuilder.append("05");
        } else if (base_url.equals("http://sdk.sdkhost.example/v2/user/modify")) {
            codeBuilder.append("06");
        } else if (base_url.equals("http://sdk.sdkhost.example/v2/user/fastAccount")) {
            codeBuilder.append("07");
        } else if (base_url.equals("http://sdk.sdkhost.example/v2/user/loginOut")) {
            codeBuilder.append("08");
        } else if (base_url.equals("http://sdk.sdkhost.example/v2/user/getInfo")) {
            codeBuilder.append("09");
        } else if (base_url.equals("http://sdk.sdkhost.example/v2/payment/createOrder")) {
            codeBuilder.append("10");
        } else {
            codeBuilder.append("88");
        }
        String message_out = message_in;
        String file_message = message_in;
        //把失败的请求写到SP中
        if (message_in == null || message_in.contains("timeout")) {
            message_out = message_out + " === " + base_url;
            file_message = message_out;
            if (null != params) {
                message_out = message_out + "\n" + new JSONObject(params);
            }
            BGSPHelper.saveCustom("request_error", "request error: " + message_out);
        }
        //把失败的地址和原因写入到 SDCard
        writeExectionStringToFile(file_message, "NetWorkFail - " + codeBuilder);
        return codeBuilder.toString();
    }

    public static void writeExectionStringToFile(String message, String moduleName) {


        // Nothing is written unless external storage is mounted; any failure while writing is only
        // logged.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            BGLog.e("SDCard不存在，无法写入异常信息");
            return;
        }

        try {

            Date now = new Date();

            // One file per day, named from the date, so entries of the same day go to the same
            // file.
            String logFileName = "error-" + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log";

            File folder = new File(ERROR_FOLDER_PATH);
            folder.mkdirs();

            // 日志文件达到7个时全部删除
            if(folder.listFiles() != null && folder.listFiles().length >= 7) {
                File[] files = folder.listFiles();
                for (File log : files) {
                    log.delete();
                }
            }



            File recodeFile = new File(ERROR_FOLDER_PATH + "/" + logFileName);
            if (!recodeFile.exists()) {

                recodeFile.createNewFile();
            }



            String logHead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + "   ErrorType:" + moduleName;

            // Opened in append mode; each entry is a separator, a timestamp with the module name,
            // then the message.
            FileWriter writer = new FileWriter(recodeFile, true);
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            try {
                bufferedWriter.write(" ===========\r\n" + logHead);
                bufferedWriter.write("\r\n");
                bufferedWriter.write(message);
                bufferedWriter.write("\r\n");
                bufferedWriter.flush();
            } finally {
                bufferedWriter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            BGLog.e(e.toString());
        }


    }
}
