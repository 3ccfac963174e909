/*
 * Turns Retrofit failures into events posted on the application repository, then hands the same
 * error back. A network failure posts a Flag set to true. An HTTP failure is routed by status
 * code, and for 401 and 403 the body is read as an ApiError so a more specific event can be
 * chosen. Error kinds other than NETWORK and HTTP post nothing.
 */
package app.network;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.entity.ApiError;

import app.events.AccountNotActivatedEvent;
import app.events.Flag;
import app.events.ForbiddenEvent;
import events.InvalidGrantEvent;
import events.PreconditionFailedEvent;
import events.SessionTimeoutEvent;
import events.TooManyRequestsEvent;
import events.Token2faExpiredEvent;
import events.Token2faInvalidEvent;
import events.UnauthorizedEvent;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ApiErrorHandler implements ErrorHandler {

    @Override
    public Throwable handleError(RetrofitError error) {
        if (RetrofitError.Kind.NETWORK == error.getKind()) {
            Application.getInstance().getRepository().post(new Flag(true));
        } else if (RetrofitError.Kind.HTTP == error.getKind()) {
            Response response = error.getResponse();
            int statusCode = response.getStatus();
            switch (statusCode) {
                case 403:
                    // A null parsed body gives a null code, so none of the specific checks match
                    // and ForbiddenEvent is posted.
                    ApiError apiError = (ApiError) error.getBodyAs(ApiError.class);
                    ApiError.Error code = apiError == null ? null : apiError.getError();
                    if (ApiError.Error.ACCOUNT_NOT_ACTIVATED == code) {
                        Application.getInstance().getRepository().post(new AccountNotActivatedEvent());
                    } else if (ApiError.Error.INVALID_GRANT == code) {
                        Application.getInstance().getRepository().post(new InvalidGrantEvent());
                    } else if (ApiError.Error.SESSION_TIMEOUT == code) {
                        Application.getInstance().getRepository().post(new SessionTimeoutEvent());
                    } else {
                        Application.getInstance().getRepository().post(new ForbiddenEvent());
                    }
                    break;

                case 412:
                    Application.getInstance().getRepository().post(new PreconditionFailedEvent());
                    break;

                case 429:
                    Application.getInstance().getRepository().post(new TooManyRequestsEvent());
                    break;

                case 401:
                    // Same body parsing as the 403 case; any code other than the two 2FA ones,
                    // including null, posts UnauthorizedEvent.
                    ApiError apiError401 = (ApiError) error.getBodyAs(ApiError.class);
                    ApiError.Error code401 = apiError401 == null ? null : apiError401.getError();
                    Object event401;
                    if (ApiError.Error.TOKEN_2FA_INVALID == code401) {
                        event401 = new Token2faInvalidEvent();
                    } else if (ApiError.Error.TOKEN_2FA_EXPIRED == code401) {
                        event401 = new Token2faExpiredEvent();
                    } else {
                        event401 = new UnauthorizedEvent();
                    }
                    Application.getInstance().getRepository().post(event401);
                    break;

                // Any other HTTP status, for example 404 or 500, posts a Flag set to false, which
                // tells it apart from the network-failure Flag.
                default:
                    Application.getInstance().getRepository().post(new Flag(false));
                    break;
            }
        }

        // The returned Throwable is what Retrofit reports for the failed call, so returning the
        // input keeps the original error.
        return error;
    }
}
