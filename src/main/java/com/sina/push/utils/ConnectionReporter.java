/*
 * Turns push connection statistics into JSON, forwards them as string maps to an external log
 * helper called through reflection, and stores them in two files under a per-user directory on
 * external storage. recordLog, writeTempLog, flushLogs and reset only queue task objects on one
 * static single-thread worker, so those tasks run one at a time in call order and hold the shared
 * lock field while they touch files or the report. The temporary file keeps only the latest
 * snapshot, and the main file collects snapshots joined by commas. The duration and performance
 * methods call the helper directly on the caller's thread.
 */
package com.sina.push.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用该类，需要注意: 为单例类，应用中应当使用同一实例
 */
public class ConnectionReporter {
    private static boolean logging = true;
    private static boolean debug;
    private Context context;
    /**
     * Source of uid, appid, gdid and UUID; this class reads those values on every use and keeps no
     * copies of them.
     */
    private PreferenceUtil prefs;
    private static ConnectionReporter instance = null;
    /**
     * Static, so it is shared by every use of the class; with one thread, queued tasks never
     * overlap and they run in submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Monitor that each task class here synchronizes on before it touches the log files or the
     * report; it is package-private so those tasks can reach it.
     */
    Object lock = new Object();

    private ConnectionReporter(Context context) {
        this.context = context;
        this.prefs = PreferenceUtil.getInstance(this.context);
    }

    /**
     * Lazy singleton guarded by the class monitor; the context passed on later calls is ignored,
     * so the first caller's context stays in use.
     */
    public static synchronized ConnectionReporter getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionReporter(context);
        }
        return instance;
    }

    /**
     * 返回日志保存目录的后缀串 eg."/sina/weibo/.log/MD5(uid)/"，uid无效时返回null
     */
    private String getLogDirSuffix() {
        String tmp = null;
        // A uid of zero or below counts as no user, so this returns null and no log directory
        // exists.
        if (prefs.getUid() > 0) {
            // Hashing the uid gives each user a separate directory without the raw id appearing in
            // the path.
            tmp = "/sina/weibo/.log/" + Md5Util.md5Hex(String.valueOf(prefs.getUid())) + "/";
        }
        return tmp;
    }

    /**
     * 返回完整的日志目录 eg. /mnt/sdcard/sina/weibo/.log/MD5(uid)/
     */
    private String getLogDir() {
        String root = null;
        String suffix = getLogDirSuffix();
        if (suffix != null) {
            // A null suffix leaves root null, and prepareLogFile treats that as having no
            // directory because of its TextUtils.isEmpty check.
            root = Environment.getExternalStorageDirectory().toString() + suffix;
        }
        LogUtil.info("logDir  =  " + root);
        return root;
    }

    /************************************
     * 根据通过Push获取的消息的统计数据，更新日志文件；
     * 
     * @param report
     */
    public void recordLog(PushStatsReport report) {
        // Disabled reports are dropped before anything is queued.
        if (!report.isEnabled()) {
            return;
        }
        // Runs asynchronously, so callers get back no result and no error.
        executor.execute(new RecordLogTask(this, report));
    }

    /**
     * 返回要保存数据的日志文件，无法写日志时返回null.
     */
    final File getLogFile() {
        // Always the main log and never the temporary one, which makes it subject to the same
        // storage, size and parameter checks.
        return prepareLogFile(false);
    }

    /**
     * 返回日志文件或临时日志文件；当保存日志的文件夹大小超过3M或参数缺失时返回null
     * 
     * @param isTemp 是否是临时文件
     */
    File prepareLogFile(boolean isTemp) {
        File file = null;
        try {
            if (PushUtil.isSdCardExist()) {
                // getLogDir is called again below; each call reads the uid afresh and logs the
                // path.
                if (!TextUtils.isEmpty(getLogDir())) {
                    File logDir = null;
                    try {
                        logDir = new File(getLogDir());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (logDir == null) {
                        return null;
                    }
                    if (!logDir.exists()) {
                        // The mkdirs result is only logged and not checked before continuing.
                        boolean result = logDir.mkdirs();
                        LogUtil.warning("logDir 不存在 ，新建 result =  " + result);
                    }
                    // The cap covers everything in the directory, the temporary file included. A
                    // folder of 3145729 bytes yields null for both files, while exactly 3145728
                    // still passes because the test is <=.
                    long size = PushUtil.folderSize(logDir);
                    if (size <= 3145728) { // 本地存储日志大小控制在3M以内 3145728 = 3*2^20
                        String appid = prefs.getAppid();
                        String gdid = prefs.getGdid();
                        long nUid = prefs.getUid();
                        // appid only has to be non-null and may be empty, while gdid must be
                        // non-empty; when any check fails the method logs and falls through to the
                        // null return.
                        if (appid != null && !TextUtils.isEmpty(gdid) && nUid != 0) {
                            String fileName = "mps_push_log.txt"; // 文件名
                            String tempLogFile = "mps_push_temp_log.txt";
                            file = new File(logDir, fileName);
                            File templogFile = new File(logDir, tempLogFile);
                            LogUtil.verbose("Prepare logFile: " + file.getAbsolutePath() + File.separator + file.getName());
                            LogUtil.verbose("Prepare templogFile: " + templogFile.getAbsolutePath() + File.separator
                                    + templogFile.getName());
                            // Both names are fixed, so every caller for the same user shares these
                            // two files.
                            if (isTemp) {
                                return templogFile;
                            }
                            return file;
                        } else {
                            LogUtil.warning("Parameter missing, can't write log!");
                        }
                    } else {
                        LogUtil.warning("logFile overload!");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, whether from the storage check or from sizing the folder, is printed
            // and leads to the null return.
            e.printStackTrace();
        }
        return null;
    }

    public void writeTempLog(PushStatsReport report) {
        // Unlike recordLog there is no enabled check; the task overwrites the temporary file with
        // the report's JSON as it is when the task runs.
        executor.execute(new TempLogTask(this, report));
    }

    public void flushLogs() {
        // The queued task moves a leftover temporary snapshot into the helper and the main log; it
        // does nothing if the temporary file is absent or empty.
        executor.execute(new UploadLogTask(this));
    }
    
    public void reset(PushStatsReport report) {
    	// The reset runs on the worker after every task queued earlier, so a snapshot queued
    	// before this call still sees the old values.
    	executor.execute(new ResetTask(this, report));
    	// This logs when queuing ends, not when the reset itself has run.
    	LogUtil.debug("结束reset方法");
    }

    

    /**
     * 清空临时日志文件内容
     */
    final void clearLogFile() {
        // Only the temporary file is targeted; nothing in this class empties the main log.
        File file = prepareLogFile(true);
        if (file != null) {
            FileLock lock = null;
            FileOutputStream out = null;
            try {
                // Opening with append false already cuts the file to zero bytes, and the exclusive
                // channel lock is then held while truncateFile runs.
                out = new FileOutputStream(file, false);
                lock = out.getChannel().lock();
                truncateFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The lock belongs to this stream's channel, so it is released before the stream
                // is closed.
                if (lock != null) { // 释放文件锁
                    try {
                        lock.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 清空日志文件内容
     * 
     * @param file 保存日志文件句柄
     */
    private void truncateFile(File file) {
        FileOutputStream fout = null;
        try {
            // Opening without append sets the length to zero, so file.length() below is normally 0
            // and the empty write is skipped; either way the file ends up empty.
            fout = new FileOutputStream(file, false);
            if (file.length() > 0) {
                fout.write("".getBytes("UTF-8"));
            }
            fout.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    // 关闭失败时忽略
                }
            }
        }
    }

    /**
     * 将json对象转换成map结构
     * 
     * @param jsonObject  保存json数据
     */
    Map<String, String> jsonToMap(JSONObject jsonObject) {
        // Always returns a map, which is empty for null input; a JSONException partway through
        // keeps the entries already added.
        Map<String, String> mapTmp = new HashMap<String, String>();
        if (null != jsonObject) {
            try {
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object ot = jsonObject.get(key);
                    // Arrays become a List so that toString gives the list form, for example [1,2]
                    // becomes "[1, 2]"; nested objects keep their JSON text.
                    if (ot instanceof JSONArray) {
                        ot = jsonArrayToList((JSONArray) ot);
                    }
                    mapTmp.put(key, ot.toString());
                }
            } catch (JSONException e) {
                Log.e("MPSLog", "StringToJson", e);
            }
        }
        return mapTmp;
    }

    private List<Object> jsonArrayToList(JSONArray ja) {
        List<Object> olist = new ArrayList<Object>();
        for (int i = 0; i < ja.length(); i++) {
            // opt returns the raw element, so nested arrays and objects stay as their JSON types
            // and are not converted.
            olist.add(ja.opt(i));
        }
        return olist;
    }

    /**
     * 利用反射机制调用Log库接口保存日志
     */
    void sendToWeiboLog(Map<String, String> map) {
        // 反射调用WeiboLogHelper方式
        try {
            // The helper is looked up by name at run time. If the class is absent, the error is
            // logged and nothing is sent.
            Class<?> weiboLog = Class.forName("com.sina.weibo.log.WeiboLogHelper");
            Method recordLog =
                    weiboLog.getMethod("recordSinaPushLog", new Class[] {Map.class});
            // A null target means recordSinaPushLog has to be static; anything it throws arrives
            // wrapped in InvocationTargetException and is only printed.
            recordLog.invoke(null, map);
            LogUtil.info("==recordLog Finished");
        } catch (ClassNotFoundException e) {
            LogUtil.error("Class not found");
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            LogUtil.error("no such method as recordLog");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将一次长连接的统计数据写入到日志文件中
     * 
     * @param file 保存日志文件句柄
     * @param report  保存一次Push数据
     * @param isTemp 是否写入临时日志文件；
     * @param jsonObject 要写入的数据，为null时由report生成
     */
    void writeLogToFile(File file, PushStatsReport report, boolean isTemp, JSONObject jsonObject) {
        if (jsonObject == null) {
            // A caller-supplied object lets RecordLogTask store the same snapshot it already
            // forwarded, without building the report again.
            jsonObject = getContent(report);
        }
        String content = jsonObject.toString();
        if (null == content) {
            return;
        }
        if (isTemp) {
            FileOutputStream fout = null;
            try {
                // Temp mode overwrites, so the temporary file holds only the most recent snapshot.
                fout = new FileOutputStream(file, false); // 每次覆盖原有内容
                fout.write(content.getBytes("UTF-8"));
                fout.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        // 关闭失败时忽略
                    }
                }
            }
        } else {
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(file, true); // 追加写入
                // Objects are joined by a comma with no brackets, so two writes give {...},{...}:
                // a comma-separated run of objects rather than one JSON document.
                if (file.length() > 0) {
                    fout.write((",").getBytes("UTF-8"));
                    fout.write(content.getBytes("UTF-8"));
                } else {
                    fout.write(content.getBytes("UTF-8"));
                }
                fout.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        // 关闭失败时忽略
                    }
                }
            }
        }
    }
    
    final JSONObject collectLog(PushStatsReport report) {
    	// The JSON is built once, forwarded as a string map and then returned, so the caller can
    	// store exactly what was sent.
    	JSONObject jsonObject = getContent(report);
    	LogUtil.info("recordSinaPushLog, getContent = " + jsonObject.toString());
        if (jsonObject != null) {
            // 插入微博统计
            Map<String, String> map = jsonToMap(jsonObject);
            if (map != null && map.size() > 0) {
                sendToWeiboLog(map);
            }
        }
        return jsonObject;
    }

    /**
     * 返回一次Push 连接的详细数据
     * 
     * @param report  保存一次Push数据
     */
    private JSONObject getContent(PushStatsReport report) {
        // All report JSON comes from the report itself and is given the reporter's stored context,
        // not the context that callers pass to the record methods.
        return report.buildJson(context);
    }

    /**
     * 以下的这种接口模式，供微博统计使用
     * 记录Push耗时
     */
    public void recordMPSDurationLog(Context context, long lDuringTime, long lStartTime, long lNetTime) {
        LogUtil.info("recordMPSDurationLog start, UUID =" + prefs.getUUID()
                + ", DuringTime = " + String.valueOf(lDuringTime) + ", NetTime = "
                + String.valueOf(lNetTime));

        Map<String, String> map = new HashMap<String, String>();
        String Tag = "type_special";
        String type = "mps_duration";
        map.put("result_code", "0");
        map.put("uuid", prefs.getUUID());
        map.put("start_time", String.valueOf(lStartTime));
        map.put("during_time", String.valueOf(lDuringTime));
        // -1 marks an unknown network time, so the key is left out rather than sent as -1.
        if (lNetTime != -1) {
            map.put("net_time", String.valueOf(lNetTime));
        }
        // Runs synchronously on the caller's thread, unlike the queued methods.
        recordPerformanceLog(context, Tag, type, map);
    }

    /**
     * 记录进程存活时间
     */
    public void recordPushDurationLog(Context context, int orgType, long lStartTime, long lDuringTime) {
        LogUtil.info("recordPushDurationLog start, UUID =" + prefs.getUUID()
                + ", DuringTime = " + String.valueOf(lDuringTime) + ", OrgType ="
                + String.valueOf(orgType));

        Map<String, String> map = new HashMap<String, String>();
        String Tag = "type_special";
        String type = "process_keep_alive_time";
        map.put("result_code", "0");
        map.put("uuid", prefs.getUUID());
        map.put("start_time", String.valueOf(lStartTime));
        map.put("during_time", String.valueOf(lDuringTime));
        // orgType is sent as its decimal string, with no check on its range.
        map.put("org_type", String.valueOf(orgType));
        recordPerformanceLog(context, Tag, type, map);
    }

    public void recordPerformanceLog(Context context,
            String strTag, String strType, Map<String, String> map) {
        // Without the matching app id no reflection is attempted at all.
        if(!PushUtil.isWeiboAppId(context)){
            return;
        }
        LogUtil.info("recordPerformanceLog start");
        String className = "com.sina.weibo.log.WeiboLogHelper";
        String methodName = "recordPerformanceLog";
        try {
            Class<?> weiboLog = Class.forName(className);
            // Same reflective pattern as sendToWeiboLog, but the static method takes three
            // arguments: tag, type and map.
            Method recordLog =
                    weiboLog.getMethod(methodName, new Class[] {String.class, String.class,
                            Map.class});
            recordLog.invoke(null, strTag, strType, map);
            LogUtil.info("recordPerformanceLog Finished");
        } catch (ClassNotFoundException e) {
            LogUtil.error("Class not found");
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            LogUtil.error("no such method as recordPerformanceLog");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
