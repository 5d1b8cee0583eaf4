/*
 * Two byte-array helpers: saveBytesToFile writes a buffer into a fixed wuying directory, choosing
 * the shared sdcard path when external storage is mounted and the app's private files directory
 * otherwise, and flipFrame mirrors a planar YUV frame in place. flipFrame expects the Y plane
 * (width*height bytes) followed by the U and then the V plane of (width/2)*(height/2) bytes each,
 * and returns the same array it was given.
 */
package app.engine.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static void saveBytesToFile(byte[] bytes, Context context, String fileName) {
            String dirPath;
            String state = Environment.getExternalStorageState();
            // Any state other than mounted, such as read-only or removed, falls back to internal
            // storage.
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                // sdcard存在
                dirPath = "/sdcard/wuying/";
            } else {
                dirPath = context.getApplicationContext().getFilesDir()
                        .getAbsolutePath() + "/wuying/";
            }
            // The directory is not created here; if it does not exist, createNewFile throws, the
            // exception is printed and nothing is written.
            File f = new File(dirPath + fileName);
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            try {
                // An existing file is replaced rather than appended to.
                if(f.exists()) {
                    f.delete();
                }
                f.createNewFile();
                fos = new FileOutputStream(f);
                bos = new BufferedOutputStream(fos);
                bos.write(bytes);
                bos.flush();
            } catch (Exception e) {
                e.printStackTrace();    
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }    
    }

    public static byte[] flipFrame(byte[] data, int imageWidth, int imageHeight, boolean horizontal, boolean vertical) {
        if (horizontal) {
            // 水平翻转 (左右镜像)
            int i, j, k;
            byte temp;

            // Y平面水平翻转
            for (i = 0; i < imageHeight; i++) {
                // j walks in from the row start and k from the row end, swapping until they meet;
                // an odd-width row keeps its middle byte in place.
                for (j = i * imageWidth, k = (i + 1) * imageWidth - 1; j < k; j++, k--) {
                    temp = data[j];
                    data[j] = data[k];
                    data[k] = temp;
                }
            }

            // U平面水平翻转
            int y_size = imageWidth * imageHeight;
            // Chroma rows are half as wide and half as many; i*imageWidth/2 equals
            // i*(imageWidth/2) when the width is even, which the plane offsets assume.
            for (i = 0; i < imageHeight / 2; i++) {
                for (j = i * imageWidth / 2, k = (i + 1) * imageWidth / 2 - 1; j < k; j++, k--) {
                    temp = data[y_size + j];
                    data[y_size + j] = data[y_size + k];
                    data[y_size + k] = temp;
                }
            }

            // V平面水平翻转
            for (i = 0; i < imageHeight / 2; i++) {
                for (j = i * imageWidth / 2, k = (i + 1) * imageWidth / 2 - 1; j < k; j++, k--) {
                    // y_size/4*5 is y_size + y_size/4, the start of the V plane; e.g. a 4x2 frame
                    // has Y at 0-7, U at 8-9 and V at 10-11.
                    temp = data[y_size / 4 * 5 + j];
                    data[y_size / 4 * 5 + j] = data[y_size / 4 * 5 + k];
                    data[y_size / 4 * 5 + k] = temp;
                }
            }
        }

        // With both flags set the frame is mirrored horizontally first and then vertically, which
        // amounts to a 180-degree rotation.
        if (vertical) {
            // 垂直翻转 (上下镜像)
            int y_size = imageWidth * imageHeight;
            int u_size = (imageWidth / 2) * (imageHeight / 2);
            // One scratch row sized for a Y row, also reused for the half-width chroma rows.
            byte[] row = new byte[imageWidth];

            // Y平面垂直翻转
            for (int i = 0; i < imageHeight; i++) {
                int topRow = i * imageWidth;
                int bottomRow = (imageHeight - 1 - i) * imageWidth;

                // Swaps only while the top index is above its mirror, so each pair is swapped
                // once; e.g. height 4 swaps rows 0 and 3, then 1 and 2, and an odd height leaves
                // the middle row alone.
                if (i < (imageHeight - 1 - i)) {
                    // 交换两行
                    System.arraycopy(data, topRow, row, 0, imageWidth);
                    System.arraycopy(data, bottomRow, data, topRow, imageWidth);
                    System.arraycopy(row, 0, data, bottomRow, imageWidth);
                }
            }

            // U平面垂直翻转
            for (int i = 0; i < imageHeight / 2; i++) {
                int topRow = y_size + i * (imageWidth / 2);
                int bottomRow = y_size + (imageHeight / 2 - 1 - i) * (imageWidth / 2);

                if (i < (imageHeight / 2 - 1 - i)) {
                    // 交换两行
                    System.arraycopy(data, topRow, row, 0, imageWidth / 2);
                    System.arraycopy(data, bottomRow, data, topRow, imageWidth / 2);
                    System.arraycopy(row, 0, data, bottomRow, imageWidth / 2);
                }
            }

            // V平面垂直翻转
            for (int i = 0; i < imageHeight / 2; i++) {
                int topRow = y_size + u_size + i * (imageWidth / 2);
                int bottomRow = y_size + u_size + (imageHeight / 2 - 1 - i) * (imageWidth / 2);

                if (i < (imageHeight / 2 - 1 - i)) {
                    // 交换两行
                    System.arraycopy(data, topRow, row, 0, imageWidth / 2);
                    System.arraycopy(data, bottomRow, data, topRow, imageWidth / 2);
                    System.arraycopy(row, 0, data, bottomRow, imageWidth / 2);
                }
            }
        }

        return data;
    }
}
