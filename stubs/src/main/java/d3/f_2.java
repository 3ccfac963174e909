// Stand-in: Play services sign-in internals that the unused library copy in app/signin refers to (the sign-in
// callbacks interface taken by registerCallback); not a working sign-in.
package d3;

import android.os.IInterface;

public interface f_2 extends IInterface {
}
