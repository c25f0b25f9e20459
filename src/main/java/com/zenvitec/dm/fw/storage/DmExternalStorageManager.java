/*
 * Keeps one storage manager per external mount point in a static map keyed by mount path; the map
 * is built on the first getInstance call from mount points read out of /system/etc/vold.fstab.
 * Each instance maps data and cache operations onto the base class operations, using the roots
 * <mountPoint>/<packageName>/data and <mountPoint>/<packageName>/cache. A key that matches no
 * mount point yields null.
 */
package com.zenvitec.dm.fw.storage;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Singletonとして動作させ、複数外部ストレージに対応できるようなクラス
 */
public class DmExternalStorageManager extends DmBasicStorageManagerAbstract implements
        IDmStorageManager {

    /**
     * Built once on first use and never rebuilt, so mount points added later are not picked up.
     */
    private static HashMap<String, DmExternalStorageManager> storageMap;

    private String storagePath = null;

    /**
     * The key must equal a mount path exactly as it appears in the file.
     */
    public static synchronized DmExternalStorageManager getInstance(String key) {
        if (storageMap == null) {
            storageMap = new HashMap<String, DmExternalStorageManager>();

            ArrayList<String> externalStorageList = getExternalStoragePathList();
            for (String storagePath : externalStorageList) {
                DmExternalStorageManager storage = new DmExternalStorageManager(storagePath);
                storageMap.put(storagePath, storage);
            }
        }

        if (storageMap.containsKey(key))
            return storageMap.get(key);

        return null;
    }

    private DmExternalStorageManager(String path) {
        storagePath = path;
    }

    public static ArrayList<String> getExternalStoragePathList() {
        ArrayList<String> paths = new ArrayList<String>();
        Scanner scanner = null;
        try {
            // A missing file becomes a RuntimeException, which also propagates out of getInstance.
            scanner = new Scanner(new FileInputStream(new File("/system/etc/vold.fstab")));
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.startsWith("dev_mount")) {
                    // Splits on single spaces and takes the third token; "dev_mount a /b c" yields
                    // "/b".
                    String[] tokens = line.split(" ");
                    String path = tokens[2]; //mount_point
                    // Duplicates are dropped and first-seen order is kept.
                    if (!paths.contains(path))
                        paths.add(path);
                }
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return paths;
    }

    @Override
    public boolean write(InputStream in, String outPath, boolean bOverWrite) {
        return writeInner(in, getDataRootPath(), outPath, bOverWrite);
    }

    @Override
    public InputStream read(String inPath) {
        return this.readInner(getDataRootPath(), inPath);
    }

    @Override
    public boolean delete(String fromPath) {
        return deleteInner(getDataRootPath(), fromPath);
    }

    @Override
    public boolean move(String inPath, String outPath, boolean bOverWrite) {
        return moveInner(getDataRootPath(), inPath, outPath, bOverWrite);
    }

    @Override
    public boolean copy(String inPath, String outPath, boolean bOverWrite) {
        return copyInner(getDataRootPath(), inPath, outPath, bOverWrite);
    }

    @Override
    public String getDataRootPath() {
        // With storagePath "/mnt/sdcard" and package "com.example.app", this returns
        // "/mnt/sdcard/com.example.app/data".
        String pkgName = CmUtils.getApplicationContext().getPackageName();

        // The package name is joined to storagePath as its own directory, whether or not
        // storagePath ends with a separator.
        return new File(this.storagePath, pkgName).getPath() + "/data";
    }

    @Override
    public String getCacheRootPath() {
        String pkgName = CmUtils.getApplicationContext().getPackageName();
        return new File(this.storagePath, pkgName).getPath() + "/cache";
    }

    @Override
    public boolean copyCache(String inPath, String outPath, boolean bOverWrite) {

        return copyInner(getCacheRootPath(), inPath, outPath, bOverWrite);
    }

    @Override
    public boolean deleteCache(String path) {
        // path is appended as a string, so it needs a leading separator; "tmp" gives
        // ".../cachetmp". Only a single file or an empty directory is deleted, unlike delete.
        String deleteFilePath = getCacheRootPath() + path;
        File deleteFile = new File(deleteFilePath);

        if (!deleteFile.exists()) {
            CmLog.warn("remove path\"%s\" is not exists. return true.", deleteFilePath);
            return true;
        }

        return deleteFile.delete();
    }

    @Override
    public boolean moveCache(String inPath, String outPath, boolean bOverWrite) {
        return this.moveInner(getCacheRootPath(), inPath, outPath, bOverWrite);
    }

    @Override
    public InputStream readCache(String inPath) {
        return this.readInner(getCacheRootPath(), inPath);
    }

    @Override
    public boolean writeCache(InputStream in, String outPath, boolean bOverWrite) {
        return writeInner(in, getCacheRootPath(), outPath, bOverWrite);
    }

    @Override
    public synchronized boolean exists(String path) {
        // dataルートパスに path を連結したパスが存在するか否かで判定
        String fullpath = getDataRootPath() + path;
        // As in deleteCache, path is appended as a string, so it must begin with a separator.
        File file = new File(fullpath);
        return file.exists();
    }

    @Override
    public synchronized boolean existsCache(String path) {
        // cacheルートパスに path を連結したパスが存在するか否かで判定
        String fullpath = getCacheRootPath() + path;
        // Same string join as exists, on the cache root.
        File file = new File(fullpath);
        return file.exists();
    }
}
