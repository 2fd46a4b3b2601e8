/*
 * Collects device facts for the SDK (storage and RAM usage, install time, time zone offset, CPU
 * ABIs and cpuinfo, Wi-Fi name and SIM carrier) and returns them mostly as strings. One eagerly
 * created instance holds the results in fields, so most getters compute once and then return the
 * cached value; -999 and 0 act as the not-yet-read markers for zoneOffset and install time.
 * Storage figures are gathered into totalSize, freeSize and usedSize by queryWithStorageManager,
 * which falls back to queryWithStatFs when reflection fails. Sizes are shown in decimal gigabytes
 * (bytes divided by 1000^3). Hidden platform APIs such as getVolumeList, getVolumes and
 * SystemProperties are reached through reflection.
 */
package com.bg.sdk.common.helper;

import android.Manifest;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bg.sdk.common.BGLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;

public class SystemHelper {
    /**
     * Placeholder SSID the platform reports when the real name is unavailable; compared against
     * getSSID in getWifiName.
     */
    private static final String WIFISSID_UNKNOWN = "<unknown ssid>";

    /**
     * Created when the class loads; the private constructor keeps it the only instance, so every
     * caller shares the cached fields.
     */
    private static SystemHelper instance = new SystemHelper();
    private SystemHelper() {}
    public static SystemHelper getInstance() { return instance; }


    //Storage:外部存储(内置+外置)
    private long totalSize;     //总外部存储空间
    private long freeSize;      //剩余外部存储空间
    private long usedSize;      //已用外部存储空间
    private long systemSize;    //系统
    /**
     * Suffixes indexed by how many divisions getUnit performed; index 4 (TB) is the cap.
     */
    private static String[] units = { "B", "KB", "MB", "GB", "TB" };
    private static float UNIT = 1024f;
    private static float UNIT2 = 1000f;
    public String queryWithStorageManager(Context context) {
        // Once both totals are non-zero, the earlier figures are reused without querying again.
        // Example: usedSize 32,000,000,000 and totalSize 64,000,000,000 format as 32.00GB/64.00GB.
        if (totalSize!=0 && usedSize!=0){
            return String.format(Locale.getDefault(),"%.2fGB/%.2fGB",usedSize/Math.pow(1000,3),totalSize/Math.pow(1000,3));
        }
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // Below API 23 the hidden getVolumeList is invoked and each volume's total and usable
        // space is summed; the getPathFile Method is looked up from the first volume and reused
        // for the rest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { //23
            try {
                StorageVolume[] volumes = (StorageVolume[]) StorageManager.class.getDeclaredMethod("getVolumeList").invoke(storageManager);
                if (volumes != null){
                    Method getPath = null;
                    for (StorageVolume volume : volumes) {
                        if (getPath == null) {
                            getPath = volume.getClass().getDeclaredMethod("getPathFile");
                        }
                        File filePath = (File) getPath.invoke(volume);
                        totalSize += filePath.getTotalSpace();
                        freeSize += filePath.getUsableSpace();
                    }
                }
                // Used space is derived after the loop, so it covers the sum over all volumes; if
                // reflection throws, the catch blocks leave the fields as they were and the final
                // format still runs.
                usedSize = totalSize - freeSize;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // From API 23 on, hidden VolumeInfo objects are read; per the inline markers, type
                // 1 is private internal storage and type 0 is emulated storage.
                Method getVolumes = StorageManager.class.getDeclaredMethod("getVolumes");
                List<Object> list = (List<Object>) getVolumes.invoke(storageManager);

                for (Object info : list) {
                    int type = info.getClass().getField("type").getInt(info);
                    if (type == 1) {  //VolumeInfo.TYPE_PRIVATE
                        // The source of the total depends on the API level. API 26+ asks
                        // StorageStatsManager by the volume's filesystem UUID and API 25 calls
                        // getPrimaryStorageSize. On API 23-24 totalSize keeps its value and, if
                        // still 0, falls back to usable space below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//26
                            String fsUuid = (String) info.getClass().getDeclaredMethod("getFsUuid").invoke(info);
                            totalSize = getTotalSize(context, fsUuid);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){ //25
                            Method getPrimaryStorageSize = StorageManager.class.getMethod("getPrimaryStorageSize");
                            totalSize = (long)getPrimaryStorageSize.invoke(storageManager);
                        }

                        if ((boolean) info.getClass().getDeclaredMethod("isMountedReadable").invoke(info)) {
                            File file = (File) info.getClass().getDeclaredMethod("getPath").invoke(info);
                            if (totalSize == 0) {
                                totalSize = file.getUsableSpace();
                            }
                            // systemSize is the gap between the reported device total and the
                            // mounted partition's size. Example: total 64,000,000,000 and
                            // partition 56,000,000,000 give 8,000,000,000.
                            systemSize = totalSize - file.getTotalSpace();
                            freeSize = file.getFreeSpace();
                            // usedSize adds while freeSize replaces, so the used space of private
                            // and emulated volumes accumulates across the loop.
                            usedSize += totalSize - freeSize;
                        }
                    } else if (type == 0) { //VolumeInfo.TYPE_EMULATED
                        if ((boolean) info.getClass().getDeclaredMethod("isMountedReadable").invoke(info)) {
                            File file = (File) info.getClass().getDeclaredMethod("getPath").invoke(info);
                            usedSize += file.getTotalSpace() - file.getFreeSpace();
                            totalSize += file.getTotalSpace();
                        }
                    }
                }
            } catch (SecurityException e) {
                // A SecurityException only logs the needed permission and leaves the fields as
                // they stand.
                BGLog.e("缺少权限：permission.PACKAGE_USAGE_STATS");
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any other failure refills all three fields from StatFs, so the return line still
                // has figures.
                queryWithStatFs();
            }
        }
        return String.format(Locale.getDefault(),"%.2fGB/%.2fGB",usedSize/ Math.pow(1000,3),totalSize/Math.pow(1000,3));
    }
    /**
     * Overwrites the three fields from the block counts of the external storage directory's
     * filesystem. Example: 15,000,000 blocks of 4096 bytes give a total of 61,440,000,000 bytes.
     */
    private void queryWithStatFs(){
        //注意：该方法获取的是内置存储空间，不包含外置SD卡。
        final StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockCount = statFs.getBlockCount();
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        long freeBlocks = statFs.getFreeBlocks();
        totalSize = blockCount * blockSize;
        freeSize = freeBlocks * blockSize;
        usedSize = totalSize - freeSize;
    }
    //Storage RAM
    public String getRAM(Context context){
        ActivityManager am = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo() ;
        // getMemoryInfo fills memoryInfo in place. From API 16 the string is available memory over
        // total memory in decimal GB; older levels have no totalMem, so only available memory is
        // shown.
        am.getMemoryInfo(memoryInfo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {//16
            return String.format(Locale.getDefault(),"%.2fGB/%.2fGB",memoryInfo.availMem/Math.pow(1000,3),memoryInfo.totalMem/ Math.pow(1000,3));
        } else {
            return String.format(Locale.getDefault(),"%.2f GB",memoryInfo.availMem/ Math.pow(1000,3));
        }
    }

    //first install time
    private long firstInstallTime = 0,lastUpdateTime = 0;
    public String getFirstInstallTime(Context context) throws PackageManager.NameNotFoundException {
        // One package lookup fills both the install time and the update time, converting
        // milliseconds to seconds; NameNotFoundException propagates to the caller.
        if (firstInstallTime!=0){
            return String.valueOf(firstInstallTime);
        }
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(BGDeviceHelper.getPackageName(context), 0);
        this.firstInstallTime = packageInfo.firstInstallTime/1000; //秒
        this.lastUpdateTime = packageInfo.lastUpdateTime/1000; //秒
        return String.valueOf(firstInstallTime);
    }

    private int zoneOffset = -999;
    public String getZoneOffset() {
        if (zoneOffset!=-999){
            return String.valueOf(zoneOffset);
        }
        GregorianCalendar ca = new GregorianCalendar();
        // Uses the default zone's offset at the current instant, so daylight saving counts, and
        // converts ms to whole hours by integer division. Example: 28,800,000 ms gives 8; a +5:30
        // zone's 19,800,000 ms truncates to 5.
        zoneOffset = (ca.getTimeZone().getOffset(System.currentTimeMillis()) / 1000 / 3600);
        return String.valueOf(zoneOffset);
    }

    //cpu abi
    private String cpu_abi = null;
    private String support_abi = null;
    public String getCpuABI() {
        if (cpu_abi == null) {
            try {
                // SystemProperties is hidden, so its static get(String) is found by reflection; on
                // any failure an empty string is cached and the lookup is not retried.
                final Class<?> system_properties = Class.forName("android.os.SystemProperties");
                final Method get = system_properties.getDeclaredMethod("get", String.class);
                cpu_abi = (String) get.invoke(system_properties, "ro.product.cpu.abi");
            } catch (Exception e) {
                BGLog.e("获取cpu_abi失败:" + e.getMessage());
                cpu_abi = "";
            }
        }
        return cpu_abi;
    }
    public String getSupportABI(){
        if(support_abi == null) {
            try {
                final Class<?> system_properties = Class.forName("android.os.SystemProperties");
                final Method get = system_properties.getDeclaredMethod("get", String.class);
                // Same reflective read as getCpuABI, but for the abilist property key.
                support_abi = (String) get.invoke(system_properties, "ro.product.cpu.abilist");
            } catch (Exception e) {
                BGLog.e("获取cpu_abi失败:" + e.getMessage());
                support_abi = "";
            }
        }
        return support_abi;
    }

    //wifi name
    private String wifiName = null;
    public String getWifiName(Context context) {
        try {
            // Only a name that was actually read is cached. The early returns for missing info or
            // a disconnected supplicant give empty text without caching, so a later call tries
            // again.
            if (wifiName == null) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (null == wifiInfo) {
                    BGLog.e("WiFiInfo was null");
                    return "";
                }
                SupplicantState supState = wifiInfo.getSupplicantState();
                if (supState == SupplicantState.DISCONNECTED) {
                    BGLog.e("Wifi has been disconnected.");
                    return "";
                }
                // Takes the WifiInfo.toString text up to the first comma, then the part after its
                // first colon, and drops one leading character. Example: "SSID: Home, BSSID: ..."
                // gives " Home", then "Home". A shape mismatch throws and is caught below,
                // returning empty.
                wifiName = wifiInfo.toString().split(",")[0].split(":")[1].substring(1);

                // When parsing yields nothing or the platform reports the placeholder, the name is
                // looked up by BSSID among scan results, then by network id among saved
                // configurations.
                if (TextUtils.isEmpty(wifiName) || WIFISSID_UNKNOWN.equals(wifiInfo.getSSID())) {
                    wifiName = getWifiNameByWifiList(wifiManager, wifiInfo);
                }
            }
            return wifiName;
        } catch (Exception e) {
            BGLog.e(e.toString());
            return "";
        }
    }
    private String getWifiNameByWifiList(WifiManager wifiManager, WifiInfo wifiInfo) {
        int wifiId = wifiInfo.getNetworkId();
        List<ScanResult> wifiScanList = wifiManager.getScanResults();
        for (ScanResult result : wifiScanList) {
            if (result.BSSID.equals(wifiInfo.getBSSID())) {
                return result.SSID;
            }
        }
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : wifiConfigList) {
            if (config.networkId == wifiId) {
                String configSSID = config.toString();
                // Cuts the SSID out of the configuration's toString text: it starts 7 characters
                // past "SSID: " (the six-character label plus one more character) and ends 2
                // characters before "PROVIDER-NAME".
                return configSSID.substring(configSSID.indexOf("SSID: ") + 7, configSSID.indexOf("PROVIDER-NAME") - 2);
            }
        }
        return "";
    }

    public boolean isEmulator() {
        String cpuInfo = getCpuInfo();
        // Returns true when the cpuinfo text contains either substring; the match is
        // case-sensitive, so an empty string from a read failure yields false.
        if (cpuInfo.contains("intel") || cpuInfo.contains("amd")) {
            return true;
        }
        return false;
    }

    public boolean isAppOnForeground(Context context) {
        //TODO 待判断
        return false;
    }

    private Stack<Integer> appStateStack = new Stack<Integer>();
    private String cpuInfo;
    /**
     * Runs cat on /proc/cpuinfo in a child process and reads every output line as UTF-8, joining
     * them with newlines. The text is cached with tabs replaced by spaces; an IOException caches
     * an empty string instead, so the command runs at most once.
     */
    public String getCpuInfo() {
        if (this.cpuInfo != null) {
            return this.cpuInfo;
        }
        try {
            Process process = null;
            String[] cmd = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            process = processBuilder.start();
            StringBuffer allText = new StringBuffer();
            BufferedReader buffer = null;
            buffer = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            String text = "";
            while ((text = buffer.readLine()) != null) {
                allText = allText.append(text).append("\n");
            }
            buffer.close();
            process.destroy();
            cpuInfo = allText.toString().replaceAll("\t", " ");

        } catch (IOException e) {
            cpuInfo = "";
        }
        return cpuInfo;
    }

    private int fps = 0;
    Handler fpsHandler;

    private String carrier = null;
    public String getCarrier(Context context){
        if (carrier != null) {
            return carrier;
        }

        // From API 23 the runtime READ_PHONE_STATE permission is checked first; without it an
        // empty string is cached and returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            carrier="";
            return carrier;
        }
        TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        try {
            String simOperator = manager.getSimOperator(); // 获得运营商
            // The SIM's MCC+MNC string is translated through carrierMap; a code not in the map
            // leaves carrier null, so the platform's SIM operator name is used instead.
            if (carrierMap.containsKey(simOperator)) {
                carrier = carrierMap.get(simOperator);
            }
        } catch (Exception e) {
        }
        if (carrier == null) {
            carrier = manager.getSimOperatorName();
        }

        return carrier;
    }
    /**
     * Maps five-digit operator codes to carrier display names, with several codes sharing one
     * name; an anonymous HashMap subclass fills it in its initializer block.
     */
    private HashMap<String, String> carrierMap = new HashMap<String, String>() {
        {
            put("46000", "中国移动");
            put("46002", "中国移动");
            put("46007", "中国移动");
            put("46008", "中国移动");
            put("46001", "中国联通");
            put("46006", "中国联通");
            put("46009", "中国联通");
            put("46003", "中国电信");
            put("46005", "中国电信");
            put("46011", "中国电信");
            put("46004", "中国卫通");
            put("46020", "中国铁通");
        }
    };

    /**
     * Divides size by mode until it is no greater than mode or four divisions are done, then
     * formats it with two decimals, a leading space and the matching suffix. Example: 1,572,864
     * with mode 1024 becomes 1536, then 1.5, giving " 1.50MB".
     */
    private String getUnit(float size, float mode) {
        int index = 0;
        while (size > mode && index < 4) {
            size = size / mode;
            index++;
        }
        return String.format(Locale.getDefault(), " %.2f%s", size, units[index]);
    }

    /**
     * A null UUID string selects the default internal storage UUID. The listed failures are
     * printed and -1 is returned, which the caller stores as totalSize. A string that
     * UUID.fromString rejects throws IllegalArgumentException, which reaches the caller's general
     * catch and the StatFs fallback.
     */
    private long getTotalSize(Context context, String uuidStr) {
        try {
            UUID uuid;
            if (uuidStr == null) {
                uuid = StorageManager.UUID_DEFAULT;
            } else {
                uuid = UUID.fromString(uuidStr);
            }
            StorageStatsManager stats = context.getSystemService(StorageStatsManager.class);
            return stats.getTotalBytes(uuid);
        } catch (NoSuchFieldError | NoClassDefFoundError | NullPointerException | IOException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
