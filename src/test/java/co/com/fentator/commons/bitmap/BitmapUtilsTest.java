/*
 * Draws a solid red bitmap and round-trips it through PNG so the photo is a decoded one. It then
 * runs centerCrop, desaturate and blur on it and checks the size and greyness of the result for
 * three input shapes.
 */
package co.com.fentator.commons.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * The README's bitmap example on decoded (read-only) photos: a centred 2:1 band, grey and blurred.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

  private static Bitmap decodedPhoto(int width, int height) {
    Bitmap drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    drawn.eraseColor(Color.rgb(200, 40, 40));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    drawn.compress(Bitmap.CompressFormat.PNG, 100, png);
    return BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
  }

  @Test
  public void readmeExampleGivesAGreyTwoToOneBandOfDecodedPhotos() {
    // Each row is the input width and height, then the expected band. 1000x800 keeps its width and
    // is cut to 500 high, 1000x300 keeps its height and is cut to 600 wide, and 800x400 is already
    // 2:1 and stays. None shrinks to 200x100.
    int[][] sizes = {{1000, 800, 1000, 500}, {1000, 300, 600, 300}, {800, 400, 800, 400}};
    for (int[] size : sizes) {
      Bitmap photo = decodedPhoto(size[0], size[1]);
      Bitmap band = BitmapUtils.centerCrop(photo, 200, 100);
      Bitmap soft = BitmapUtils.blur(BitmapUtils.desaturate(band), RuntimeEnvironment.getApplication());

      assertEquals(size[2] + "x" + size[3], soft.getWidth() + "x" + soft.getHeight());
      int pixel = soft.getPixel(soft.getWidth() / 2, soft.getHeight() / 2);
      // A grey pixel has equal channels, allowed to differ by 2 after the blur.
      assertEquals(Color.red(pixel), Color.green(pixel), 2);
      assertEquals(Color.green(pixel), Color.blue(pixel), 2);
    }
  }
}
