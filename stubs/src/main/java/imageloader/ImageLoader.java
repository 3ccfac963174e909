// Bridge: the app's name for com.squareup.picasso.Picasso (with(Context) returns the real Picasso).
package imageloader;

import android.content.Context;

import com.squareup.picasso.Picasso;

public final class ImageLoader {

    private ImageLoader() {
    }

    public static Picasso with(Context context) {
        return Picasso.with(context);
    }
}
