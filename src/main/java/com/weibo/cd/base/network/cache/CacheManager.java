package com.weibo.cd.base.network.cache;

import com.weibo.cd.base.BaseApplication;
import com.weibo.cd.base.util.FileUtils;
import com.weibo.cd.base.util.Logger;
import com.weibo.cd.base.util.Md5Utils;
import com.weibo.cd.base.util.SerializeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cached objects: get/put/set keep them in memory for this process; getData/addData keep a
 * serializable object in the cache folder, so the next launch finds it.
 */
public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    private final Map<String, Object> memory = new ConcurrentHashMap<>();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    private CacheManager() {
    }

    public Object get(String key) {
        return memory.get(key);
    }

    public void put(String key, Object value) {
        if (value == null) {
            memory.remove(key);
        } else {
            memory.put(key, value);
        }
    }

    public void set(String key, Object value) {
        put(key, value);
    }

    /**
     * The object last stored under the key by addData, in this or an earlier launch; null if none.
     */
    public Object getData(String key) {
        byte[] bytes = FileUtils.readFile2Bytes(file(key).getPath());
        return bytes == null ? null : SerializeUtil.deserialize(bytes);
    }

    /**
     * Stores the object under the key, replacing what was there.
     */
    public void addData(String key, Object value) {
        byte[] bytes = SerializeUtil.serialize(value);
        if (bytes == null) {
            return;
        }
        File file = file(key);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            Logger.logWarn(e);
        }
    }

    private File file(String key) {
        return new File(new File(BaseApplication.gContext.getCacheDir(), "data"), Md5Utils.md5(key));
    }
}
