/*
 * Offers static Android bitmap helpers: a light blur, a centre crop to a target aspect ratio, a
 * grayscale copy, and a resource decode held in one static field. The three transforms leave the
 * input's pixels unchanged, and the helpers share no state except that field.
 */
package co.com.fentator.commons.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import co.com.fentator.commons.util.Logger;

public class BitmapUtils {
    private static String TAG ="BitmapUtils";

    /**
     * Blurs with the RenderScript intrinsic at radius 1, writing into a mutable copy so the source
     * keeps its pixels. All four RenderScript objects are destroyed before returning, so each call
     * builds and frees its own context. Below API 17 the same bitmap instance comes back
     * unblurred.
     */
    public static Bitmap blur(Bitmap bitmap,Context context ){
        if (Build.VERSION.SDK_INT >= 17) {
            Bitmap out = bitmap.copy(bitmap.getConfig(), true);
            RenderScript rs = RenderScript.create(context);
            Allocation input = Allocation.createFromBitmap(rs, bitmap);
            Allocation output = Allocation.createFromBitmap(rs, out);
            // Four 8-bit channels per pixel, the layout of ARGB_8888 bitmaps.
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs,      Element.U8_4(rs));
            script.setRadius(1F);
            script.setInput(input);
            script.forEach(output);
            output.copyTo(out);
            input.destroy();
            output.destroy();
            script.destroy();
            rs.destroy();
            return out;
        }
        return bitmap;
    }

    public static Bitmap centerCrop(Bitmap sourceBitmap, int width, int height){
        int newWidth = sourceBitmap.getWidth();
        int newHeight = sourceBitmap.getHeight();

        // Only one side shrinks: the width when the source is wider than the target's ratio, else
        // the height. For a 1000x800 source and a 200x100 target, height becomes 1000*100/200 = 500.
        if(newWidth*height > newHeight*width){
            newWidth = newHeight*width/height;
        }else{
            newHeight = newWidth*height/width;
        }

        // These offsets centre the kept region. In the 1000x800 to 200x100 case, x = 0 and y =
        // (800-500)/2 = 150. Target width and height must be non-zero, as both serve as divisors
        // above.
        int x = (sourceBitmap.getWidth() -newWidth)/2;
        int y = (sourceBitmap.getHeight()-newHeight)/2;

        Logger.debug(TAG, "Original size: " + sourceBitmap.getWidth() + "x" + sourceBitmap.getHeight());
        Logger.debug(TAG,"New size: " + newWidth + "x" + newHeight  + " location " + x + "," + y );

        return Bitmap.createBitmap(sourceBitmap, x, y, newWidth, newHeight);
    }

    /**
     * Draws the source through a saturation-0 colour matrix onto a new ARGB_8888 bitmap of the
     * same size, giving a grayscale copy whatever the source's config.
     */
    public static Bitmap desaturate(Bitmap src) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);

        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setColorFilter(colorMatrixFilter);

        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(src, 0, 0, paint);
        return dest;
    }

    private static Bitmap cachedBitmap;

    /**
     * The first decoded bitmap is kept in the static field and returned on every later call,
     * whatever res and id are passed then.
     */
    public static Bitmap decodeCached(Resources res, int id) {
        if(cachedBitmap==null) {
            cachedBitmap =  BitmapFactory.decodeResource(res, id);
        }
        return cachedBitmap;
    }
}
