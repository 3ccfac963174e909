// Bridge: the app's name for androidx.core.content.ContextCompat (checkSelfPermission as a()).
package androidx.core.content;

import android.content.Context;

public class b_2 extends ContextCompat {

    public static int a(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }
}
