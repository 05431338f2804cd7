package de.brilaro.picasa;

import std.Err;
import std.Optional;

/**
 * A failure talking to PicasaWeb.
 */
public class PicasaErr extends Err<PicasaErrorType> {

    public PicasaErr(PicasaErrorType type) {
        super(type);
    }

    public PicasaErr(PicasaErrorType type, String description) {
        super(type, description);
    }

    public PicasaErr(PicasaErrorType type, Err<?> cause) {
        super(type, cause);
    }

    /**
     * The text the service or the client gave with the error, if any.
     */
    public Optional<String> getDescription() {
        return Optional.some(getMessage());
    }
}
