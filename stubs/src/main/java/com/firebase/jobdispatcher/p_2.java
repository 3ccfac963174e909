// Stand-in: firebase-jobdispatcher's RetryStrategy (not served); only a return type of the unused copy in jobs/scheduler.
package com.firebase.jobdispatcher;

public final class p_2 {
}
