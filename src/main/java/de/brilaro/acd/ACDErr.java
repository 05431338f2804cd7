package de.brilaro.acd;

import std.Err;
import std.Optional;

/**
 * A failure talking to Amazon Drive.
 */
public class ACDErr extends Err<ACDErrorType> {

    public ACDErr(ACDErrorType type) {
        super(type);
    }

    public ACDErr(ACDErrorType type, String description) {
        super(type, description);
    }

    public ACDErr(ACDErrorType type, Err<?> cause) {
        super(type, cause);
    }

    /**
     * The text the service or the client gave with the error, if any.
     */
    public Optional<String> getDescription() {
        return Optional.some(getMessage());
    }
}
