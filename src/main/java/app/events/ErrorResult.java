/*
 * Bundles an int code with an ApiError.Error; both fields are set only by the constructor and read
 * back through getters, with no null check on the error.
 */
package app.events;

import com.prirorio.esysta.entity.ApiError;

public class ErrorResult {

    private int code;
    private ApiError.Error error;

    public ErrorResult(int code, ApiError.Error error) {
        this.code = code;
        this.error = error;
    }

    public ApiError.Error getError() {
        return error;
    }

    public int getCode() {
        return code;
    }
}
