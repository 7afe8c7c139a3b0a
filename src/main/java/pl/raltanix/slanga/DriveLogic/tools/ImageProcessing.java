/*
 * JPEG helpers for images on disk. One shrinks a bitmap so its saved file comes near a byte
 * budget, one writes a bitmap to a file at full quality, and one reads a file back as a Base64
 * string. The two write methods overwrite their target file and pass write errors to the caller.
 * The static encoder prints failures to standard output and returns an empty string instead.
 */
package pl.raltanix.slanga.DriveLogic.tools;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageProcessing {
    /**
     * Log tag used only for the resize error message.
     */
    private String TAG;

    public ImageProcessing(String TAG) {
        this.TAG = TAG;
    }

    public void ResizeToTargetFileSize(Bitmap sourceBitmap, int toSizeInKb, File file) throws IOException {

        long targetBytesSize = toSizeInKb * 1024;
        long currentBytesSize = file.length();

        //todo: otimize resize algoritm (loop)
        double equalSizeRatio = (targetBytesSize * 1.0) / currentBytesSize;
        // Scaling each side by the square root of the byte ratio scales the pixel count, and
        // roughly the file size, by that ratio. Example: a 819200-byte file with a 200 KB target
        // gives 204800/819200 = 0.25, so each side scales by 0.5 and 4000x3000 becomes 2000x1500.
        double sideRatio = Math.sqrt(equalSizeRatio);

        int newScaledWidth = (int) (sourceBitmap.getWidth() * sideRatio);
        int newScaledHeight = (int) (sourceBitmap.getHeight() * sideRatio);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, newScaledWidth, newScaledHeight, true);
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);

        // Overwrites the file the size was measured from; a write failure is logged and thrown.
        try (FileOutputStream fo = new FileOutputStream(file)) {
            fo.write(stream.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "Unable to save resized Image File", e);
            throw e;
        }
    }

    public void CreteFileByBitmap(Bitmap bitmap, File destination) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 is used here, unlike the 95 used when resizing.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , bos);
        byte[] bitmapData = bos.toByteArray();

        try (FileOutputStream fileOutPutStream = new FileOutputStream(destination)) {
            fileOutPutStream.write(bitmapData);
            fileOutPutStream.flush();
        }
    }


    public static String encoder(String imagePath)
    {

        String base64Image = "";
        File file = new File(imagePath);


        try (FileInputStream imageInFile = new FileInputStream(file))
        {
            byte imageData[] = new byte[(int) file.length()];
            imageInFile.read(imageData);
            // Base64.DEFAULT inserts line breaks into the encoded output.
            base64Image = Base64.encodeToString(imageData, Base64.DEFAULT);
        }
        catch (FileNotFoundException e)
        {
            System.out.println("File not found" + e);
        }
        catch (IOException ioe)
        {
            System.out.println("Exception while reading the file " + ioe);
        }
        return base64Image;
    }


}
