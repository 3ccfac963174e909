// Stand-in: firebase-jobdispatcher's JobTrigger (not served); only a return type of the unused copy in jobs/scheduler.
package com.firebase.jobdispatcher;

public class q_2 {
}
