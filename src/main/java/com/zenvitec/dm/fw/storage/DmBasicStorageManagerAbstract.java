/*
 * Holds the shared file operations for storage managers, each resolving its paths as children of a
 * root path the subclass supplies. Read opens a stream, move renames, delete removes recursively,
 * copy transfers through FileChannels, and write copies an InputStream into a file. Every
 * operation is synchronized on the manager instance, so calls on one manager run one at a time.
 * When the source is missing, move and copy return false, read throws and delete returns true.
 */
package com.zenvitec.dm.fw.storage;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * StorageManager(Internal/External)の共通動作を行う基底クラス
 */
abstract public class DmBasicStorageManagerAbstract implements IDmStorageManager {

    /**
     * Throws RuntimeException when the file is absent; the caller owns the returned stream and
     * must close it.
     */
    protected synchronized InputStream readInner(String rootPath, String inpath) {

        // 指定されたファイルパスの実体が存在するかチェック
        File srcFile = new File(rootPath, inpath);
        if (srcFile.exists() == false) {
            CmLog.warn("from file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...",rootPath,inpath);
            throw new RuntimeException();
        }

        // FileInputStream を生成
        FileInputStream in;
        try {
            in = new FileInputStream(srcFile);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }

        return in;
    }

    /**
     * With overwrite on, an existing destination is deleted first; parent directories are created
     * only when the destination does not exist. The result is that of renameTo, which is false if
     * the rename fails.
     */
    protected synchronized boolean moveInner(String rootPath, String inpath, String outpath, boolean bOverwrite) {
        // 指定されたファイルパスの実体が存在するかチェック
        File srcFile = new File(rootPath, inpath);
        if (srcFile.exists() == false) {
            CmLog.warn("from file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...",rootPath,inpath);
            return false;
        }

        // 出力ファイルの実体が存在するかチェック
        File dstFile = new File(rootPath, outpath);
        if (dstFile.exists() == true) {
            if (bOverwrite == false) {
                CmLog.warn("from file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...",rootPath,outpath);
                return false;
            } else {
                // 指定されたファイルが存在する場合
                dstFile.delete();
            }
        } else {
            if (dstFile.getParentFile().exists() == false) {
                dstFile.getParentFile().mkdirs();
            }
        }

        return srcFile.renameTo(dstFile);
    }

    /**
     * A missing target counts as success.
     */
    protected synchronized boolean deleteInner(String rootPath, String inpath) {
        // 指定されたファイル/ディレクトリの存在を確認する
        File inputFile = new File(rootPath, inpath);
        if (inputFile.exists() == false) {
            // 指定されたファイル/ディレクトリが存在しない場合、正常と判断して処理終了
            CmLog.warn("from file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...",rootPath,inpath);
            return true;
        }

        // 削除対象が、ファイル/ディレクトリのいずれに当てはまるかチェック
        return deleteInnerRecursive(inputFile);
    }

    /**
     * Deletes depth first, because File.delete removes only empty directories; it stops at the
     * first failure and leaves whatever was already removed deleted.
     */
    private synchronized boolean deleteInnerRecursive(File targetFile) {

        // 指定されたファイル/ディレクトリの存在を確認する
        if (targetFile.exists() == false) {
            // 指定されたファイル/ディレクトリが存在しない場合、正常と判断して処理終了
            return true;
        }

        // 指定対象がファイルの場合
        if (targetFile.isFile()) {
            // 指定されたファイル削除
            return targetFile.delete();
        }

        // 指定対象がディレクトリの場合
        if (targetFile.isDirectory()) {
            // ディレクトリを削除
            File[] childFile = targetFile.listFiles();
            for (File file : childFile) {
                if (!deleteInnerRecursive(file))
                    return false;
            }
            return targetFile.delete();
        }
        // A path that is neither a regular file nor a directory returns false.
        return false;

    }

    protected synchronized boolean copyInner(String rootPath, String inpath, String outpath, boolean bOverwrite) {
        // 指定されたファイルパスの実体が存在するかチェック
        File srcFile = new File(rootPath, inpath);
        if (srcFile.exists() == false) {
            CmLog.warn("from file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...",rootPath,inpath);
            return false;
        }

        // 出力ファイルの実体が存在するかチェック
        File dstFile = new File(rootPath, outpath);
        if (dstFile.exists() == true) {
            if (bOverwrite == false) {
                CmLog.warn("from file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...",rootPath,outpath);
                return false;
            } else {
                // 指定されたファイルが存在する場合
                dstFile.delete();
            }
        }

        FileInputStream fin = null;
        FileOutputStream fct = null;
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        try {
            if (dstFile.getParentFile().exists() == false) {
                // ファイルの親ディレクトリが存在しない場合
                // 親ディレクトリ及びそれ以上のパスの存在しないディレクトリを作成する
                dstFile.getParentFile().mkdirs();
            }
            // ファイルを生成する
            dstFile.createNewFile();

            fin = new FileInputStream(srcFile);
            fct = new FileOutputStream(dstFile);
            srcChannel = fin.getChannel();
            dstChannel = fct.getChannel();

            long position = 0;
            long fileSize = srcChannel.size();
            long count;
            // 64 メガバイトから 32 キロバイトを引いたサイズずつ転送
            long maxCount = (64 * 1024 * 1024) - (32 * 1024);

            while (position < fileSize) {
                // transferTo may move fewer bytes than requested, so position advances by the
                // count it returns.
                count = srcChannel.transferTo(position, maxCount, dstChannel);
                position += count;
            }
        } catch (IOException e) {
            // Any I/O failure returns false, and a partly written destination file may be left
            // behind.
            return false;
        } finally {
            // A return in finally overrides the try's result, so a failed close also turns a
            // finished copy into false.
            try {
                if ((srcChannel != null) && srcChannel.isOpen()) srcChannel.close();
                if ((dstChannel != null) && dstChannel.isOpen()) dstChannel.close();
                if (fin != null) fin.close();
                if (fct != null) fct.close();
            } catch (IOException e) {
                return false;
            }
        }

        return true;

    }

    /**
     * An existing destination is not deleted; FileOutputStream truncates it. Once past the
     * overwrite check, the input stream is closed on every path, through bisData when it was
     * wrapped and directly otherwise.
     */
    protected synchronized boolean writeInner(InputStream in, String rootPath, String outpath, boolean bOverwrite) {
        // 出力ファイルの実体が存在するかチェック
        File dstFile = new File(rootPath, outpath);
        if (dstFile.exists() == true) {
            if (bOverwrite == false) {
                CmLog.warn("to file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...", rootPath, outpath);
                return false;
            }
        }

        FileOutputStream bos = null;
        BufferedInputStream bisData = null;
        BufferedOutputStream bosData = null;
        try {

            // 出力先に存在しない場合は新しくファイルを生成
            if (dstFile.exists() == false) {

                try {
                    if (dstFile.getParentFile().exists() == false) {
                        // ファイルの親ディレクトリが存在しない場合
                        // 親ディレクトリ及びそれ以上のパスの存在しないディレクトリを作成する
                        dstFile.getParentFile().mkdirs();
                    }
                    // ファイルを生成する
                    dstFile.createNewFile();
                } catch (IOException e) {
                    CmLog.warn(e.getMessage());
                    return false;
                }

            }

            bos = new FileOutputStream(dstFile);
            bisData = new BufferedInputStream(in);
            bosData = new BufferedOutputStream(bos);
            CmUtils.copyStream(bosData, bisData);
            bosData.flush();
            // bos is closed here and closed again through bosData in the finally block.
            bos.close();

        } catch (FileNotFoundException e) {
            CmLog.warn(e.getMessage());
            return false;
        } catch (IOException e) {
            CmLog.warn(e.getMessage());
            return false;
        } finally {
            if (bisData != null) {
                try {
                    bisData.close();
                } catch (Exception e) {
                }
            } else if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }

            if (bosData != null) {
                try {
                    bosData.close();
                } catch (Exception e) {
                }
            }
        }


        return true;
    }

}
