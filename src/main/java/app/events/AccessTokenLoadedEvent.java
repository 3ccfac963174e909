package app.events;

/**
 * Bus event: a password grant came back (TokenCallback); the sign-in screens answer with the 2FA
 * dialog.
 */
public class AccessTokenLoadedEvent {
}
