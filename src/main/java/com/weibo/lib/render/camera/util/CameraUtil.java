/*
 * Finds how many degrees a JPEG is rotated. It writes the bytes to a file in the external storage
 * root, reads that file's EXIF orientation tag through ExifInterface, then deletes the file. The
 * result is 0, 90, 180 or 270. An I/O error, or a regular file already at the chosen path, gives
 * 0.
 */
package com.weibo.lib.render.camera.util;

import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraUtil {
    public static int saveJpegAndGetRotation(byte[] data) {
        File pic;
        FileOutputStream fos = null;
        try {
            pic = new File(Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".jpg");
            // Writes only when no regular file already has this name. A name clash returns 0
            // without reading any EXIF data.
            if (!pic.exists() || !pic.isFile()) {
                pic.createNewFile();
                fos = new FileOutputStream(pic);
                fos.write(data);
            } else {
                return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            // Closing here releases the stream before ExifInterface reopens the same file by path
            // below.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            ExifInterface exif = new ExifInterface(pic.getAbsolutePath());
            // A missing tag reads as ORIENTATION_NORMAL, which falls to the default branch and
            // leaves degree at 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int degree = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    degree = 90;
                }
                break;
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    degree = 180;
                }
                break;
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    degree = 270;
                }
                break;
                default: {
                }
            }
            // The file is deleted only on this path, once the orientation has been read.
            pic.delete();
            return degree;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
