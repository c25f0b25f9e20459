/*
 * Installs the downloadable font set. A file given under key "font.cr" is decrypted with PBE, read
 * as a zip, and each entry is extracted into the private "font" directory. isFontInstalled checks
 * the font files that FontUtils lists, and uninstallFont empties that directory, so both depend on
 * getFontDir matching the paths FontUtils builds. A single shared instance is reached through
 * getInstance.
 */
package com.zenvitec.un.text;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.nt.dl.INtDownloadableFontManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadableFontManager implements INtDownloadableFontManager {
    /**
     * The holder class is initialized on the first getInstance call, and the JVM runs that class
     * initialization once.
     */
    private static class SingletonHolder {
        private final static DownloadableFontManager INSTANCE = new DownloadableFontManager();
    }
    public static DownloadableFontManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static File getFontDir() {
        return new File(CmUtils.getPrivateDataDirectory(), "font");
    }

    // Password for decrypting the font archive
    final static String pbePassword =  "PBE_PASSWORD_PLACEHOLDER";
    
    @Override
    public String[] getSysInfoKeys() {
        return new String[] { "font.cr" };
    }

    @Override
    public boolean isFontInstalled(String key) {
        List<FontInfo> fontInfos = FontUtils.getFontInfos();
        // Returns false at the first missing regular or bold file; the system font's null paths
        // are skipped, so only the file-backed fonts are checked.
        for (FontInfo fontInfo : fontInfos) {
            if (fontInfo.normalFontFile != null && !fontInfo.normalFontFile.exists()) {
                return false;
            }
            if (fontInfo.boldFontFile != null && !fontInfo.boldFontFile.exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean installFont(String key, File file) {
        if (!"font.cr".equals(key)) {
            return false;   // not found
        }

        // Create the font folder
        File fontDir = getFontDir();
        if (!fontDir.exists()) {
            // mkdir creates a single directory level, so this fails if the private data directory
            // itself is absent.
            if (!fontDir.mkdir()) {
                return false;
            }
        }

        // Uncompress zip file in fontDir
        boolean result = false;
        ZipInputStream zipStream = null;
        try {
            final int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            // Decrypt the file and read it as a zip stream
            PBE pbe = new PBE(pbePassword);
            // The streams are layered from the inside out as file, buffering, PBE decryption and
            // zip parsing, so the entries come from the decrypted bytes.
            zipStream = new ZipInputStream(pbe.new PBEInputStream(new BufferedInputStream(new FileInputStream(file))));
            for (ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream.getNextEntry()) {
                // Each entry name is resolved under fontDir; a name that leaves fontDir throws
                // IOException, which ends the loop and leaves result false.
                File entryFile = newFile(fontDir, entry);

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(entryFile));
                int count;
                // read returns -1 at the end of the current entry, not of the archive, so each
                // file gets only its own bytes; an existing file with the same name is
                // overwritten.
                while ((count = zipStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                }
                bos.close();
            }
            // This line is reached only after every entry is written; files extracted before a
            // failure remain on disk.
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipStream != null) {
                try {
                    zipStream.closeEntry();
                    zipStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }
        return result;
    }

    private File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());
        
        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();
        
        // Canonical paths resolve "..", so for example entry "../x.otf" maps outside fontDir and
        // is rejected. Appending the separator stops a sibling such as "font2" from passing as a
        // prefix match of "font".
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }

        return destFile;
    }

    @Override
    public void uninstallFont(String key) {
        // Deletes only the regular files directly inside the directory; subdirectories and the
        // directory itself stay, and a missing directory makes listFiles return null.
        File fontDir = getFontDir();
        File[] files = fontDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
