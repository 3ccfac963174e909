// Bridge: the app's name for com.google.android.gms.common.api.Result (getStatus()).
package result;

import com.google.android.gms.common.api.Result;

public interface StatusResult extends Result {
}
