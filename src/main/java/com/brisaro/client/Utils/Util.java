/*
 * Static helpers: a string hash, a clipboard copy, recursive deletion, extraction of a zip into a
 * private app directory, a download into the private file named data with progress reports to
 * MainActivity, reading a version number from a bundled script, and picking a storage root. unzip
 * opens non-asset names with openFileInput and downloadFile writes with openFileOutput, both in
 * the app's private files directory, so the downloaded file can be extracted by passing the name
 * data.
 */
package com.brisaro.client.Utils;

import static android.content.Context.MODE_PRIVATE;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.brisaro.client.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Util {

    /**
     * HashCodeBuilder starts at 17 and multiplies by 37 before adding the string's hashCode,
     * giving 629 plus id.hashCode(); "a" yields 629 + 97 = 726, and a null id yields 629.
     */
    public static int generateIntegerHash(String id) {
        HashCodeBuilder hb = new HashCodeBuilder(17, 37).
                append(id);
        return hb.build();
    }

    public static void copyToClipboard(ClipboardManager clipboard, String str) {
        clipboard.setPrimaryClip(ClipData.newPlainText("token", str));
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first so each directory is empty when its own delete runs; delete
        // results are not checked.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    public static boolean unzip(String filename, Context context) {

        int BUFFER_SIZE = 1024;
        InputStream is;
        ZipInputStream zis;

        try {
            File outputFile = context.getDir("hua78", MODE_PRIVATE);

            // Each call clears the extraction directory first, removing files left from an earlier
            // extraction.
            if (outputFile.exists())
                deleteRecursive(outputFile);

            outputFile.mkdirs();

            if(filename.startsWith("file:///android_asset/")) {
                String name = filename.substring(22, filename.length());
                is = context.getAssets().open(name);
            } else {
                is = context.openFileInput(filename);
            }

            zis = new ZipInputStream(new BufferedInputStream(is));
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // A failure in one entry, including a rejected path, is printed and skipped,
                // extraction continues with the next entry, and the return value is unaffected.
                try {
                    String fileName = ze.getName();
                    String canonicalPath = outputFile.getCanonicalPath();
                    if (ze.isDirectory()) {
                        File zipFile = new File(outputFile, fileName);
                        String zipFilePath = zipFile.getCanonicalPath();
                        // Appending the separator stops a sibling directory sharing the name
                        // prefix from passing; an entry like ../x resolves outside and is
                        // rejected.
                        if (!zipFilePath.startsWith(canonicalPath + File.separator)) {
                            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", zipFilePath));
                        }
                        zipFile.mkdirs();
                    } else {
                        File entryFile = new File(outputFile, fileName);
                        String zipFilePath = entryFile.getCanonicalPath();
                        if (!zipFilePath.startsWith(canonicalPath + File.separator)) {
                            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", zipFilePath));
                        }
                        entryFile.createNewFile();
                        FileOutputStream fout = new FileOutputStream(entryFile);
                        try {
                            int count;
                            while ((count = zis.read(buffer)) != -1) {
                                fout.write(buffer, 0, count);
                            }
                        } finally {
                            fout.close();
                        }
                        zis.closeEntry();
                    }
                } catch(Exception exception) {
                    exception.printStackTrace();
                }
            }

            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Only I/O failures outside the per-entry handling, such as opening the source or
            // reading the next entry header, return false.
            return false;
        }
        return true;
    }

    public static boolean downloadFile(String urlString, MainActivity mainActivity) {
        try {
            URL url = new URL(urlString);
            URLConnection conection = url.openConnection();
            // This connection supplies only the length; url.openStream below opens a second
            // connection for the body.
            conection.connect();

            // this will be useful so that you can show a tipical 0-100% progress bar
            int lenghtOfFile = conection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream());
            DataOutputStream output = new DataOutputStream(mainActivity.getApplicationContext().openFileOutput("data", MODE_PRIVATE));
            byte data[] = new byte[1024];

            long downloadSize = 0;
            int count;

            long lastPrg = 0;
            while ((count = input.read(data)) != -1) {
                downloadSize += count;
                // publishing the progress....
                int prg = (int) ((downloadSize * 100) / lenghtOfFile);

                // Progress is reported only when the truncated percent rises: a length of 2048
                // read in 1024-byte chunks reports 50, then 100; downloadSize is a long so the
                // times-100 product does not overflow.
                if (prg > lastPrg) {
                    mainActivity.downloadProgress(prg);
                    lastPrg = prg;
                }

                output.write(data, 0, count);
            }


            output.flush();
            output.close();
            input.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static long getHtmlVersion(Context context) {
        BufferedReader reader = null;
        // Stays -1 when the asset cannot be opened or is empty.
        long version = -1;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("base/script.js")));

            String content = reader.readLine();

            // The first line loses its first 17 characters and its last one, and the rest is
            // parsed as a long; a 20-character line leaves characters 17 and 18.
            if (content != null)
                version = Long.parseLong(content.substring(17, content.length() - 1));

        } catch (IOException e) {
            DLog.makeLog("Cannot get html version");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return version;
    }

    public static String getRootDirPath(Context context) {
        // With external storage mounted, the first entry of getExternalFilesDirs, the primary
        // external app directory, is used; otherwise the internal files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File[] files = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null);
            return files[0].getAbsolutePath();
        } else {
            return context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
    }
}
