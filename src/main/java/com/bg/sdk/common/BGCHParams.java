/*
 * Resolves channel configuration values by key from three sources in order: in-game overrides held
 * by BGSession for two ad keys, a JSON object read once from a text entry inside the installed
 * APK's META-INF folder, and finally the application's manifest meta-data. init must run after
 * BGSession has an application context, since the JSON source is only loaded there; before that,
 * getParams goes straight to the meta-data lookup.
 */
package com.bg.sdk.common;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class BGCHParams {

    /**
     * Set before reading, so the APK is scanned at most once per process even if the read or the
     * parse fails.
     */
    private static boolean isInit = false;
    private static JSONObject metaInfParams = null;

    public static String getParams(String key) {
        if (BGSession.isIsInsideGame()) {
            if ("TX_AD_POSITION_ID".equals(key)) {
                return BGSession.getInsideGameadPositionId();
            } else if ("TX_PACKAGE_ID".equals(key)) {
                return BGSession.getInsidePackageId();
            }

        }


        // A key that is missing or maps to an empty string in the JSON falls through to the
        // manifest meta-data.
        if (null != metaInfParams) {
            String param = metaInfParams.optString(key);
            if (param.length() > 0) {

                try {

                    // For these two keys the text itx is removed and the rest parsed as a decimal
                    // and truncated to an integer string, e.g. "itx123.0" becomes "123"; if
                    // parsing fails the exception is only printed and the value with itx removed
                    // is returned.
                    if ("TX_AD_POSITION_ID".equals(key) || "TX_PACKAGE_ID".equals(key)) {
                        //删除itx 转值
                        param = param.replace("itx", "");

                        BigDecimal bd = new BigDecimal(param);

                        BigInteger bi = bd.toBigInteger();
                        param = bi.toString();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                return param;
            }
        }

        // 从 AndroidManifest 的 meta-data 中读取
        return getMetaData(key);
    }

    public static void init() {
        readMETAINFParams();
    }

    /**
     * Returns an empty string when there is no application context or no value under the key; a
     * found value of any type is turned into a string by concatenation and has every itx removed.
     */
    private static String getMetaData(String param) {
        if (null == BGSession.getApplicationContext()) {
            new Exception("请初始化SDK").printStackTrace();

            return "";
        }

        ApplicationInfo appInfo = null;
        try {
            appInfo = BGSession.getApplicationContext().getPackageManager().getApplicationInfo(BGSession.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            BGLog.e(e.toString());
        }
        if (appInfo.metaData != null) {
            Object value = appInfo.metaData.get(param);
            if (value != null) {
                String res = "" + value; // 转为字符串
                res = res.replace("itx", "");
                return res;

            }

        }
        return "";
    }

    /**
     * Joins the entry's lines with their line breaks dropped, so a multi-line JSON file becomes
     * one string; a failure in the inner try is rethrown as an Exception naming the entry, and the
     * reader and zip file are closed in finally.
     */
    public static String readZipFile(File file, String fileName) throws Exception {
        String res = "";

        try {
            ZipFile zf = new ZipFile(file);
            ZipEntry entry = new ZipEntry(fileName);

            zf.getInputStream(entry);
            StringBuffer sb = new StringBuffer();

            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(zf.getInputStream(entry)));
                String tmp = null;

                while ((tmp = br.readLine()) != null) {
                    sb.append(tmp);
                }
            } catch (Exception e) {
                throw new Exception("没有找到文件：" + fileName);
            } finally {
                if (null != br)
                    br.close();
                zf.close();
            }

            res = sb.toString();
        } catch (Throwable t) {
            throw t;
        }

        return res;
    }


    private static void readMETAINFParams() {
        if (isInit) return;

        isInit = true;

        /* 解析 APK 中 META-INF/itx_ch_params.txt 的 json */
        String text = "";

        // sourceDir is the path of the installed base APK, which is opened as a zip archive to
        // reach the META-INF entry.
        ApplicationInfo appinfo = BGSession.getApplicationContext().getApplicationInfo();
        String sourceDir = appinfo.sourceDir;

        try {
            File file = new File(sourceDir);
            text = BGCHParams.readZipFile(file, "META-INF/" + "itx_ch_params.txt");

            BGLog.d("读取参数文件成功：" + text);

        } catch (Exception e) {
            BGLog.d("读取参数文件异常：" + e.toString());
        }

        // An empty or unreadable file leaves metaInfParams null, so getParams then uses only the
        // overrides and the manifest meta-data.
        if (text.length() > 0) {

            try {

                metaInfParams = new JSONObject(text);

            } catch (JSONException e) {
                e.printStackTrace();
                BGLog.d("解析参数文件异常：" + e.toString());
            }
        }

    }


}
