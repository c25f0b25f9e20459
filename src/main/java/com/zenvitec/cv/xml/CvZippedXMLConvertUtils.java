/*
 * Packs a document model into a zip archive and unpacks one back into a model, with optional
 * per-file password encryption and a seeded MD5 signature. On export, the model is written into a
 * scratch directory by a kind-specific converter. The directory's files are then encrypted in
 * place if requested and zipped in case-insensitive name order, followed by a signature entry and,
 * when encrypting, an encrypted-password entry. Import reverses this: it extracts the entries,
 * recomputes the signature over the same sorted names, gets a decryptor, decrypts in place and
 * hands the root manifest to the converter. The scratch directory is deleted in a finally block on
 * every path.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.cm.CmByteBuffer;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.PBE;
import com.zenvitec.cv.CvConvertContext;
import com.zenvitec.cv.CvConvertProgress;
import com.zenvitec.cv.CvConvertType;
import com.zenvitec.cv.CvResult;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.nt.INtProgressUI;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class CvZippedXMLConvertUtils {
    /**
     * Name of the zip entry that holds the raw MD5 digest. It is left out of both the digest and
     * encryption and is written as plain bytes.
     */
    public static final String MD5CHECKSUM_FILENAME = "signature";
    /**
     * Name of the zip entry holding the bytes from the encrypter's getEncryptedPassword(). Its
     * presence on import is what triggers decryption.
     */
    public static final String ENCRYPTION_FILENAME = "encrypted";
    
    /**
     * Entry passed to importModels() as the starting point of the incoming conversion.
     */
    public static final String ROOT_MANIFEST_FILENAME = "manifest.1.xml";
    
    // exportStateDataFile()の引数、及び各種Converterに渡されるオプション情報のキー
    public static final String OPTION_KEY_DECRYPTOR = "doc_decrypter";
    public static final String OPTION_KEY_ERRORCODE = "errorCode";
    public static final String OPTKEY_PROC_COLLABO_SETTINGS_DELEGATE = "ProcessCollaboSettingsDelegate";
    public static final String OPTKEY_DUP_COLLABONOTE_ID   = "duplicatedCollaboNoteID";
    public static final String OPTKEY_CONVERTER_ERROR_CODE = "converterErrorCode";

    /**
     * Returns a fresh, empty scratch directory under the application's temporary data directory,
     * or null if it cannot be made. Callers map null to FailCreateTempDir.
     */
    private static File createTempDirectory() {
        File tempDirectory;
        
        try {
            File tempDataDirectory = CmUtils.getTemporaryDataDirectory();
            tempDirectory = new File(tempDataDirectory, ".zxmlcv");
            // Removes anything left at the same fixed path before mkdir(), which would otherwise
            // fail because the directory already exists.
            CmUtils.deleteDirOrFile(tempDirectory);
            if ( !tempDirectory.mkdir() ) {
                CmLog.warn("cannot create temporary directory.");
                return null;
            }
        } catch ( Exception e ) {
            CmLog.warn("failed to create temporary directory. : " + e.toString());
            return null;
        }
        
        return tempDirectory;
    }
    
    // ----------------------
    // exportStateDataFile()
    // ----------------------
    public static CvResult.Export exportStateDataFile(
            File pathStateData,  // in
            File pathDoc,  // out
            final CvZippedXMLKind kind,
            Map<String,Object> options,
            PBE encrypter,
            INtProgressUI progressUI) {
        
        // A null manager means the state data could not be restored, so nothing is converted.
        // Otherwise the manager is closed after the export whatever its result.
        IModelManager mm = ModelManagerFactory.restoreModelManager(pathStateData);
        if ( mm == null ) return CvResult.Export.FailLoadStateDataFile;
        
        try {
            return exportModelManager(mm, pathDoc, kind, options, encrypter, progressUI);
            
        } finally {
            mm.close();
        }
    }
    
    /**
     * Converts the root model into files in a scratch directory and zips them into pathDoc.
     * Returns FailConvert if the converter throws, or otherwise the result of
     * compressDocumentInDirectory.
     */
    public static CvResult.Export exportModelManager(
            IModelManager mm,  // in
            File pathDoc,  // out
            final CvZippedXMLKind kind,
            Map<String,Object> options,
            PBE encrypter,
            INtProgressUI progressUI) {

        // a. Prepare tempDirectory
        File tempDirectory = createTempDirectory();
        // No cleanup is needed here because nothing was created.
        if ( tempDirectory == null ) return CvResult.Export.FailCreateTempDir;

        try {
            // b. Prepare convertContext
            CvConvertContext convertContext;
            // Kind selects the context class. Any kind other than these three is rejected before
            // anything is converted.
            if ( CvZippedXMLKind.Hayabusadoc == kind ) {
                convertContext = new CvHayabusadocConvertContext(mm, tempDirectory);
            } else if ( CvZippedXMLKind.AtCollabo == kind ) {
                convertContext = new CvAtCollaboConvertContext(mm, tempDirectory);
            } else if ( CvZippedXMLKind.Part == kind ) {
                convertContext = new CvPartConvertContext(mm, tempDirectory);
            } else {
                CmLog.error("invalid document kind");
                return CvResult.Export.FailForInvalidArgument;
            }
            
            // c. Convert model[root] to directory
            try {
                // Info: convert時点でProgressUIが参照・更新される
                convertContext.options = options;
                // Progress is only wired when a UI is given. Converters find it through
                // convertContext.progress, so it must be set before exportModels runs.
                if ( progressUI != null ) {
                    convertContext.progress = new CvConvertProgress(progressUI);
                    convertContext.progress.update();
                }
                // The converter writes its files into the context's temp directory, which
                // compressDocumentInDirectory then archives as a flat listing.
                NtFactoryMaps.createZippedXMLModelConverter(kind, CvConvertType.Outgoing)
                        .exportModels(mm.getRootModel(), convertContext);
            } catch ( Exception e ) {
                CmLog.warn("failed to export : " + e.toString());
                // エラーコードをoptionsで保持
                if ( options != null &&  e instanceof CmException ) {
                    // Only CmException carries a code. Other exceptions still yield FailConvert
                    // but leave the options map untouched.
                    options.put(OPTKEY_CONVERTER_ERROR_CODE, ((CmException)e).getCode());
                }
                return CvResult.Export.FailConvert;
            }
            
            // d. Compress tempDirecotry
            return compressDocumentInDirectory(tempDirectory, pathDoc, encrypter);
        } finally {
            // Runs after compression has finished, so the zip is complete before its source files
            // disappear.
            CmUtils.deleteDirOrFile(tempDirectory);
        }
    }
    
    
    
    // ---------------------------------
    // compressDocumentInDirectory()
    // ---------------------------------
    
    private static boolean is_ignore_file(final String fileName) {
        // We ignore MD5CHECKSUM_FILENAME/ENCRYPTION_FILENAME files in zip encryption/decryption.
        return fileName.equals(MD5CHECKSUM_FILENAME) || fileName.equals(ENCRYPTION_FILENAME);
    }
    
    /**
     * Encrypts one file into a sibling "<name>.zz" and copies it back over the original only if
     * encryptStream reported success. The ".zz" file is always deleted, and false is returned on
     * failure or exception.
     */
    private static boolean encryptFile(File fileName, PBE encrypter, File tempDirectory) {
        boolean result = false;
        
        // The directory listing is taken before this file is created, so the ".zz" file is never
        // itself encrypted or zipped.
        File encryptFile = new File(tempDirectory, fileName.getName() + ".zz");
        FileInputStream  is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(fileName);
            os = new FileOutputStream(encryptFile);
            result = encrypter.encryptStream(is, os);
            is.close();
            os.close();
            if ( result ) {
                // Overwriting in place keeps the original entry name, so the archive holds the
                // encrypted bytes under the plain name.
                CmUtils.copyFile(encryptFile, fileName); // overwrite
            }
            
            return result;
            
        } catch ( Exception e ) {
            CmLog.error(e);
            return false;
        } finally {
            CmUtils.deleteDirOrFile(encryptFile);
        }
    }

    /**
     * Stops at the first failure. Earlier files stay encrypted, which does not matter because the
     * caller then aborts.
     */
    private static boolean encryptFiles(File fileNames[], PBE encrypter, File tempDirectory) {
        for ( File fileName : fileNames ) {
            // The signature and password files are never encrypted, because import reads them
            // directly.
            if ( is_ignore_file(fileName.getName()) ) continue;
            
            if ( !encryptFile(fileName, encrypter, tempDirectory) ) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Mirror of encryptFile. It decrypts into "<name>.zz" and copies the result back over the
     * original only on success.
     */
    private static boolean decryptFile(File fileName, PBE decrypter, File tempDirectory) {
        boolean result = false;
        
        File decryptFile = new File(tempDirectory, fileName.getName() + ".zz");
        FileInputStream  is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(fileName);
            os = new FileOutputStream(decryptFile);
            result = decrypter.decryptStream(is, os);
            is.close();
            os.close();
            if ( result ) {
                CmUtils.copyFile(decryptFile,fileName); // overwrite
            }
            
            return result;
        } catch ( Exception e ) {
            CmLog.error(e);
            return false;
        } finally {
            CmUtils.deleteDirOrFile(decryptFile);
        }
    }

    /**
     * Called on import with the extracted directory listing. The signature and password entries
     * are never extracted to disk, so the skip here only matters if such names are present.
     */
    private static boolean decryptFiles(File fileNames[], PBE decrypter, File tempDirectory) {
        for ( File fileName : fileNames ) {
            if ( is_ignore_file( fileName.getName())) continue;
            
            if ( !decryptFile(fileName, decrypter, tempDirectory) ) {
                return false;
            }
        }
        return true;
    }

    
    /**
     * Zips every file directly in srcDirectory into destDocFile. Returns FailPassword if
     * encryption fails, FailEncrypt if MD5 is unavailable or yields no digest, FailCreateZip on
     * any I/O error, and Success otherwise.
     */
    public static CvResult.Export compressDocumentInDirectory(
            File srcDirectory,
            File destDocFile,
            PBE encrypter)
    {
        // a. Encrypt files in dirPath
        File fileNames[] = srcDirectory.listFiles();
        // Encryption comes before hashing, so the signature covers the encrypted bytes. Import
        // checks it before decrypting.
        if ( encrypter != null ) {
            if ( !encryptFiles(fileNames, encrypter, srcDirectory) ) {
                return CvResult.Export.FailPassword;
            }
            
        }
        
        // b. Sort fileNames
        List<File> sortedFileNameList = Arrays.asList(fileNames);
        // Sorting in place also reorders fileNames, since Arrays.asList is backed by the array.
        // The order must match the case-insensitive sort in uncompressDocument, or the digests
        // differ: for example "content.xml" hashes before "Manifest.1.xml".
        Collections.sort(sortedFileNameList, new Comparator<File>() {
            // strings order ignored with case.
            public int compare(File arg0, File arg1) {
                String s0 = arg0.getName();
                String s1 = arg1.getName();
                return s0.compareToIgnoreCase(s1);
            }
        });
        
        // c. Prepare MD5CheckSum with salt
        HashGenerator hashGenerator = HashGenerator.createHashGenerator(HashGenerator.Algorithm.MD5);
        // Without an MD5 generator no signature can be made, so no zip is written.
        if ( hashGenerator == null ) {
            return CvResult.Export.FailEncrypt;
        }
        // The seed goes in before any file bytes. uncompressDocument seeds its generator the same
        // way before hashing, which the comparison relies on.
        hashGenerator.appendSecretSeed();
        
        // d. Compress to destDocPath
        byte[] buffer = CmByteBuffer.getBuffer();
        FileOutputStream      fout = null;
        ZipOutputStream       zout = null;
        BufferedInputStream   fin  = null;
        try {
            fout = new FileOutputStream(destDocFile);
            zout = new ZipOutputStream(fout);
            
            // 1. compress user files except MD5CHECKSUM_FILENAME.
            for ( File src : sortedFileNameList ) {
                // MD5CHECKSUM_FILENAMEを除く
                if ( is_ignore_file(src.getName()) ) continue;
                
                // Each file is hashed as it is streamed, so the digest equals MD5(seed followed by
                // every file's bytes in sorted order) with no separators between files.
                fin = new BufferedInputStream(new FileInputStream(src));
                zout.putNextEntry(new ZipEntry(src.getName()));
                int wrote = 0;
                // read() returns -1 only at end of file, and a zero-length read writes and hashes
                // nothing.
                while ( (wrote = fin.read(buffer, 0, buffer.length)) >= 0 ) {
                    zout.write(buffer, 0, wrote);
                    hashGenerator.append(buffer, 0, wrote);
                }
                zout.closeEntry();
                fin.close();
            }
            
            // 2. write hash data to MD5CHECKSUM_FILENAME file.
            byte[] digest = hashGenerator.getHash();
            // A null digest aborts before the signature entry is added. The finally block still
            // closes the partial zip.
            if ( digest == null ) {
                return CvResult.Export.FailEncrypt;
            }
            // Written after all content entries, so it is never part of its own hash.
            ZipEntry entry2 = new ZipEntry(MD5CHECKSUM_FILENAME); // plane text file name
            zout.putNextEntry(entry2);
            zout.write(digest, 0, digest.length);
            zout.closeEntry();
            
            // 3. write encrypted password to ENCRYPTION_FILENAME file
            if ( encrypter != null ) {
                // Only encrypted archives get this entry. On import its absence means the files
                // are taken as plain.
                byte[] encryptPass = encrypter.getEncryptedPassword();
                ZipEntry entry3 = new ZipEntry(ENCRYPTION_FILENAME);
                zout.putNextEntry(entry3);
                zout.write(encryptPass, 0, encryptPass.length);
            }
            
            // Streams are nulled after a normal close so the finally block does not close them a
            // second time.
            zout.close();
            zout = null;
            fout.close();
            fout = null;
            
            return CvResult.Export.Success;
            
        } catch ( Exception e ) {
            CmLog.warn("Cannot create zip file: " + e.toString());
            return CvResult.Export.FailCreateZip;
            
        } finally {
            // The shared buffer is returned to CmByteBuffer on every path, including the early
            // returns above.
            CmByteBuffer.releaseBuffer(buffer);
            if ( zout != null ) {
                try {
                    zout.close();
                } catch ( IOException e ) {
                    CmLog.error(e);
                }
            }
            if ( fout != null ) {
                try {
                    fout.close();
                } catch ( IOException e ) {
                    CmLog.error(e);
                }
            }
            // fin is only non-null here if an exception hit partway through a file. Otherwise the
            // last stream was already closed in the loop.
            if ( fin != null ) {
                try {
                    fin.close();
                } catch ( IOException e ) {
                    CmLog.error(e);
                }
            }
        }
    }
    
    
    
    
    
    // -----------------------
    // importArchivedDoc()
    // -----------------------
    
    public static CvResult.Import importArchivedDoc(
            File docFile,
            File dstStateData,
            CvZippedXMLKind kind,
            Map<String,Object> optionInfo,
            INtProgressUI progressUI)
    {
        // A new manager is created for dstStateData and closed after the import whatever its
        // outcome.
        IModelManager mm = ModelManagerFactory.newModelManager(dstStateData, null);
        try {
            return importArchivedDoc(docFile, mm, kind, optionInfo, progressUI);
        } finally {
            mm.close();
        }
    }
    
    /**
     * Extracts and checks docFile, then replaces mm's root model with the converted content and
     * saves it. The result is the first failing step's code, or Success.
     */
    public static CvResult.Import importArchivedDoc(
            File docFile,
            IModelManager mm,
            CvZippedXMLKind kind,
            Map<String,Object> optionInfo,
            INtProgressUI progressUI)
    {
        // 1. Prepare tempDirectory
        File tempDirectory = createTempDirectory();
        // Nothing exists yet to clean up.
        if ( tempDirectory == null ) return CvResult.Import.FailCreateTempDir;
        
        try {
            // 2. Uncompress and Check document
            CvResult.Import uncompressResult = uncompressDocument(docFile, tempDirectory, optionInfo);
            // Any checksum, password or zip failure is returned as is, before any model is
            // touched.
            if ( CvResult.Import.Success != uncompressResult ) {
                return uncompressResult;
            } else {
                // The caller's Hayabusadoc or AtCollabo choice is overridden by the archive's
                // content, while Part is kept as given. For example, a Hayabusadoc request whose
                // archive contains sharesettings.1.xml is converted as AtCollabo.
                if ( CvZippedXMLKind.Hayabusadoc == kind || CvZippedXMLKind.AtCollabo == kind ) {
                    // A share settings file marks the AtCollabo format.
                    boolean isNewFormat = new File(tempDirectory, "sharesettings.1.xml").exists();
                    
                    if ( isNewFormat ) {
                        kind = CvZippedXMLKind.AtCollabo;
                    } else {
                        kind = CvZippedXMLKind.Hayabusadoc;
                    }
                }
            }
            
            // 3. Prepare convertContext depending on doc kind.
            CvConvertContext convertContext;
            // Same selection as on export, applied to the possibly corrected kind.
            if ( CvZippedXMLKind.Hayabusadoc == kind ) {
                convertContext = new CvHayabusadocConvertContext(mm, tempDirectory);
            } else if ( CvZippedXMLKind.AtCollabo == kind ) {
                convertContext = new CvAtCollaboConvertContext(mm, tempDirectory);
            } else if ( CvZippedXMLKind.Part == kind ) {
                convertContext = new CvPartConvertContext(mm, tempDirectory);
            } else {
                CmLog.error("invalid document kind");
                return CvResult.Import.FailForInvalidArgument;
            }
            
            // 4. Setup Progress bar
            if ( progressUI != null ) {
                // Must be set before importModels, which updates progress as it runs.
                convertContext.progress = new CvConvertProgress(progressUI);
                convertContext.progress.update();
            }
            
            try {
                // 5. Convert
                convertContext.options = optionInfo;
                // The root model is replaced only if importModels returns normally. An exception
                // skips both the replacement and the save.
                mm.replaceRootModel(NtFactoryMaps.createZippedXMLModelConverter(kind, CvConvertType.Incoming)
                        .importModels(ROOT_MANIFEST_FILENAME, convertContext));
                
                // Save
                ModelManagerSaveContext mctx = new ModelManagerSaveContext();
                // Persists the new root to the state data before progress is completed and Success
                // is returned.
                mm.ensureSavedToStateData(mctx);
                
                // Complete
                convertContext.fillProgress();
                // The temp directory is still removed by the outer finally after this return.
                return CvResult.Import.Success;
                
            } catch ( Exception e ) {
                // for converter error code
                if ( optionInfo != null && e instanceof CmException ) {
                    optionInfo.put(OPTKEY_CONVERTER_ERROR_CODE, ((CmException)e).getCode());
                }
                CmLog.warn("failed to import : " + e.toString());
                return CvResult.Import.FailConvert;
            }
            
        } finally {
            // Extracted, and possibly decrypted, files never outlive the call.
            CmUtils.deleteDirOrFile(tempDirectory);
        }
    }
    
    
    
    // ----------------------------
    // uncompressDocument()
    // ----------------------------
    
    private static void fillBuffFromStream(byte[] buff, InputStream is) throws IOException {
        // Fills buff completely unless the stream ends first, in which case the unread tail keeps
        // its initial zeros. For a 16-byte buffer, a first read of 10 leaves lenrest 6, so the
        // next read starts at offset 10 with length 6.
        int lenrest = buff.length;
        while ( true ) {
            int readlen = is.read(buff, buff.length-lenrest, lenrest);
            // A short entry is therefore not an error. It simply yields a zero-padded value that
            // will fail the digest or password check.
            if ( readlen < 0 ) break; // end of stream
            lenrest -= readlen;
            // Stops as soon as the buffer is full, so longer entries are only read up to
            // buff.length bytes.
            if ( lenrest <= 0 ) break;
        }
    }
    
    /**
     * Extracts every entry except the signature and password into destDirectory, optionally
     * verifies the seeded MD5, then decrypts the files if a password entry was present. Extraction
     * happens before verification, so on failure destDirectory may still hold files, which callers
     * delete.
     */
    public static CvResult.Import uncompressDocument(
            File     srcDocFile,
            File     destDirectory,
            Map<String,Object> optionInfo,
            boolean    checking)
    {
        byte[] buffer = CmByteBuffer.getBuffer();
        ZipFile zf = null;
        BufferedInputStream fin = null;
        BufferedOutputStream outs = null;
        try {
            // 1. open srcDocPath and analyze zip structure.
            try {
                // A missing or malformed zip is reported as FailReadZip here, separately from
                // later errors.
                zf = new ZipFile(srcDocFile);
            }
            catch ( Exception e ) {
                CmLog.error("zip read error: " + e.toString());
                return CvResult.Import.FailReadZip;
            }
            
            // unzip files other than signature file.
            // and check file name list.
            List<String> fileNames = new ArrayList<String>();
            Enumeration<?> entries   = zf.entries();
            byte[] signCode = null;
            byte[] encryptedPass  = null;
            // The trailing separator makes the prefix test below reject sibling paths that only
            // share a leading name with the directory.
            String destDirectoryPrefix = destDirectory.getCanonicalPath() + File.separator;
            while ( entries.hasMoreElements() ) {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                // Entry names are used as relative paths. Entry order comes from the zip and does
                // not matter, because names are sorted before hashing.
                File destPath = new File(destDirectory, entry.getName());
                // Only the first 16 bytes are kept, the length of an MD5 digest. If the entry is
                // missing, signCode stays null and the checksum compare fails.
                if ( entry.getName().equals(MD5CHECKSUM_FILENAME) ) {
                    signCode = new byte[16]; // MD5 16bytes
                    InputStream is = zf.getInputStream(entry);
                    fillBuffFromStream(signCode, is); // read signCode of 16bytes
                    is.close();
                } else if ( entry.getName().equals(ENCRYPTION_FILENAME) ) {
                    // The stored password is read as a fixed 32 bytes, with any unread tail left
                    // as zeros.
                    encryptedPass = new byte[32];
                    InputStream is = zf.getInputStream(entry);
                    fillBuffFromStream(encryptedPass, is); // read encp of 32bytes
                    is.close();
                } else {
                    // entries must stay inside destDirectory
                    if ( !destPath.getCanonicalPath().startsWith(destDirectoryPrefix) ) {
                        // The IOException reaches the outer catch and becomes FailReadZip, so
                        // nothing is written outside destDirectory.
                        throw new IOException("invalid zip entry: " + entry.getName());
                    }
                    // Only extracted names are recorded, and these are exactly the names that get
                    // hashed below.
                    fileNames.add(entry.getName());
                    outs = new BufferedOutputStream(new FileOutputStream(destPath));
                    BufferedInputStream zin = new BufferedInputStream(zf.getInputStream(entry));
                    int len = 0;
                    while ( (len = zin.read(buffer, 0, buffer.length)) >= 0 ) {
                        outs.write(buffer, 0, len);
                    }
                    zin.close();
                    outs.close();
                    outs = null;
                }
            }
            // The zip is closed and nulled before hashing, so the finally block does not close it
            // again.
            zf.close();
            zf = null;
            
            
            // a. Sort filenames
            Collections.sort(fileNames, new Comparator<String>() {
                // strings order ignored with case.
                public int compare(String o1, String o2) {
                    String s0 = o1;
                    String s1 = o2;
                    return s0.compareToIgnoreCase(s1);
                }
            });
            
            // b. check checksum
            if ( checking ) {
                // A missing MD5 generator is reported as FailForInvalidArgument rather than as a
                // checksum failure.
                HashGenerator hashGenerator = HashGenerator.createHashGenerator(HashGenerator.Algorithm.MD5);
                if ( hashGenerator == null ) {
                    return CvResult.Import.FailForInvalidArgument;
                }
                // Same seed-then-files order as compressDocumentInDirectory, so identical archive
                // contents give identical digests.
                hashGenerator.appendSecretSeed();
                
                for ( String filename : fileNames ) {
                    fin = new BufferedInputStream(new FileInputStream(new File(destDirectory, filename)));
                    int len = 0;
                    while ( (len = fin.read(buffer, 0, buffer.length)) >= 0 ) {
                        hashGenerator.append(buffer, 0, len);
                    }
                    fin.close();
                    fin = null;
                }
                byte[] digest = hashGenerator.getHash();
                // This compares the digest of the still-encrypted bytes, which is what export
                // signed. A tampered or reordered entry returns FailChecksum before any
                // decryption.
                if ( !Arrays.equals(digest, signCode) ) {
                    return CvResult.Import.FailChecksum;
                }
            }
            
            // c. decrypt files in destPath if necessary
            PBE decrypter = null;
            // Only a present password entry triggers decryption. Otherwise the extracted files are
            // used as they are.
            if ( encryptedPass != null ) {
                // a caller-supplied decryptor (ICvGetDecryptor) is used instead of asking for the password
                Object getDecryptor = ( optionInfo != null ) ? optionInfo.get(OPTION_KEY_DECRYPTOR) : null;
                // If the options map holds an ICvGetDecryptor under OPTION_KEY_DECRYPTOR, it
                // supplies the decryptor. Otherwise the user is prompted through UiPasswordDialog.
                decrypter = ( getDecryptor instanceof ICvGetDecryptor )
                        ? ((ICvGetDecryptor)getDecryptor).getDecryptor(encryptedPass)
                        : UiPasswordDialog.getDecrypter(encryptedPass);
                // A cancelled prompt (null) and a wrong password both return FailPassword, with
                // files left encrypted on disk.
                if ( decrypter == null || !decrypter.checkPassword(encryptedPass) ) {
                    return CvResult.Import.FailPassword;
                }
                // Overwrites the option entry with the accepted decryptor, so code reading the
                // same map after this call finds it.
                if ( optionInfo != null ) optionInfo.put(OPTION_KEY_DECRYPTOR, decrypter);
                // decrypt
                boolean ok = decryptFiles(destDirectory.listFiles(), decrypter, destDirectory);
                // Any single file failing to decrypt fails the whole import. Files already
                // decrypted stay decrypted.
                if ( !ok ) return CvResult.Import.FailForUnknownError;
            }

            return CvResult.Import.Success;
            
        } catch ( Exception e ) {
            // NOTE: zf=new ZipFile(...)に失敗した場合は、上で別途ハンドリングしているのでこちらのcatchには落ちてこない。
            // 	このcatchに落ちてくる例外はかなり限られる
            CmLog.error("zip read error: " + e.toString());
            return CvResult.Import.FailReadZip;
            
        } finally {
            // Buffer release and stream closing happen on every return path, including the early
            // checksum and password returns.
            CmByteBuffer.releaseBuffer(buffer);
            if ( zf!=null ) {
                try {
                    zf.close();
                } catch ( IOException e ) {
                    CmLog.error(e);
                }
            }
            
            if ( outs!=null ) {
                try {
                    outs.close();
                } catch ( IOException e ) {
                    CmLog.error(e);
                }
            }
            
            if ( fin!=null ) {
                try {
                    fin.close();
                } catch ( IOException e ) {
                    CmLog.error(e);
                }
            }
        }
    }
    
    /**
     * Default import path, which always verifies the signature.
     */
    public static CvResult.Import uncompressDocument(File docFile, File tempDirectory, Map<String,Object> optionInfo) {
        return uncompressDocument(docFile, tempDirectory, optionInfo, true);
    }
    
    /**
     * Same extraction and decryption but with the signature check skipped, so a missing or wrong
     * signature entry is accepted.
     */
    public static CvResult.Import uncompressDocumentNoCkeckAsync(File docFile, File tempDirectory, Map<String,Object> optionInfo) {
        return uncompressDocument(docFile, tempDirectory, optionInfo, false);
    }
    
}
