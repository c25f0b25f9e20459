/*
 * Helpers for temporary files and directories under the context's cache directory, a move that
 * replaces an existing destination, and a recursive delete. move uses createWorkingDirectory to
 * park the old destination while it renames the source. It uses delete to discard that parking
 * directory, or to clear a half-moved destination before restoring the original.
 */
package com.zenvitec.mazec.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class FileUtil {
    public static File createTempFile(Context ctx, String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix, ctx.getCacheDir());
    }
    
    public static File createWorkingDirectory(Context ctx) throws IOException {
        File cacheDir = ctx.getCacheDir();
        Random rnd = new Random();
        // Tries up to 1000 random names. A name that already exists, or whose mkdirs fails, is
        // skipped, and IOException is thrown after the last try.
        for(int i = 0; i < 1000; i++) {
            File path = new File(cacheDir, String.format("tmp%d",rnd.nextInt()));
            if(!path.exists()) {
                if(path.mkdirs()) {
                    return path;
                }
            }
        }
        throw new IOException("cannot create working directory");
    }

    /**
     * Returns false if the source does not exist. With no destination, this is a plain rename.
     * Otherwise the destination is first renamed into a fresh working directory, so the source can
     * take its name.
     */
    public static boolean move(Context ctx, File from, File to) {
        if(!from.exists()) return false;
        if(!to.exists()) {
            return from.renameTo(to);
        }
        try {
            File border = createWorkingDirectory(ctx);
            try {
                File work = new File(border,to.getName());
                if(to.renameTo(work)) {
                    if(from.renameTo(to)) {
                        return true;
                    }else{
                        // put the original destination back
                        FileUtil.delete(to);
                        work.renameTo(to);
                    }
                }
            }finally{
                // Runs on success too, so the parked old destination is deleted along with the
                // working directory.
                FileUtil.delete(border);
            }
        }catch(IOException ioe) {
            Log.w("Mazec","cannot move file",ioe);
        }
        return false;
    }
    
    /**
     * Deletes depth-first. It stops and returns false at the first child that cannot be deleted,
     * and it also returns false for a path that does not exist.
     */
    public static boolean delete(File path ) {
        if(!path.exists()) return false;
        if(path.isDirectory()) {
            for(File node: path.listFiles()) {
                if(!delete(node)) return false;
            }
        }
        return path.delete(); 
    }
}
