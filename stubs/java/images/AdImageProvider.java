// Stand-in for the ad SDK's bundled images: a blank close-button bitmap.
package images;

import android.graphics.Bitmap;

public class AdImageProvider {

    public static Bitmap getCloseBitmap() {
        return Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
    }
}
