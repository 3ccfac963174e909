// Stand-in: firebase-jobdispatcher's Job (not served); only a parameter type of the unused copy in jobs/scheduler.
package com.firebase.jobdispatcher;

public final class l_2 {
}
