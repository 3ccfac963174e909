package app.events;

/**
 * Bus event: SyncService stored the doctor list from GET /doctors/access_list.
 */
public class DoctorListLoadedEvent {
}
