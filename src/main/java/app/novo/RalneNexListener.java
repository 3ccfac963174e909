/*
 * Callback that receives a manager through Consumer.accept and receives errors through onError.
 */
package app.novo;

import java.util.function.Consumer;

public interface RalneNexListener extends Consumer<RalneNexManager> {
     void onError(RalneNexException error);
}
