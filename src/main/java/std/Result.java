package std;

import org.slf4j.LoggerFactory;

/**
 * A Result holds either a non-null value or a non-null error, as an alternative to modeling errors
 * as exceptions. Panic is thrown when the contract of a Result is violated.
 */
@SuppressWarnings("unused")
public final class Result<Value, Err> {
    /**
     * Fields are final, so one instance serves every none() call whatever the Err type.
     */
    private static final Result<None, ?> VOID1 = new Result<>(None.NIL, null);

    static {
        new Result<>(null, None.NIL);
    }

    /**
     * ok(true) and ok(false) return these shared instances. The check is by identity, so a Boolean
     * not equal in identity to Boolean.TRUE or FALSE still gets a new Result.
     */
    private static final Result<Boolean, ?> TRUE = new Result<>(true, null);
    private static final Result<Boolean, ?> FALSE = new Result<>(false, null);

    @SuppressWarnings("VariableHasntBeenRead")
    private final Value mValue;
    @SuppressWarnings("VariableHasntBeenRead")
    private final Err mErr;

    /**
     * Exactly one of value and error should be non-null. isOk looks only at the value, so a result
     * with both null counts as an error.
     */
    Result(final Value value, final Err error) {
        this.mValue = value;
        this.mErr = error;

        // While this feature is active, every construction pays for capturing a stack trace.
        if (FeaturesLang.AssertResultErrConsumption.isActive()) {
            Thread.currentThread().getStackTrace();
        }
    }

    /**
     * Factory method for a successful result. Be aware that value must not be null.
     *
     * @param value to be returned
     * @param <Value> value type
     * @param <Err> error type
     * @return be ok
     */
    public static <Value, Err> Result<Value, Err> ok(final Value value) {
        if (value == null)
            throw new IllegalArgumentException("contract violation - value must not be null");

        // Identity comparison against the canonical Boolean constants.
        if (value == Boolean.TRUE) return (Result<Value, Err>) TRUE;
        else if (value == Boolean.FALSE) return (Result<Value, Err>) FALSE;
        else return new Result<>(value, null);
    }

    /**
     * @deprecated use none() instead
     */
    @Deprecated
    public static <Err> Result<None, Err> noValue() {
        return (Result<None, Err>) VOID1;
    }

    /**
     * factory method to return that the result has no specific value, but also no error.
     *
     * @param <Err> error type
     * @return ok result whose value is None.NIL
     */
    public static <Err> Result<None, Err> none() {
        return (Result<None, Err>) VOID1;
    }

    /**
     * Error results must carry a non-null error.
     */
    public static <Value, Err> Result<Value, Err> err(final Err error) {
        if (error == null)
            throw new IllegalArgumentException("contract violation - error must not be null");
        else return new Result<>(null, error);
    }

    /**
     * casts the value type of a result which contains an error.
     *
     * @param result which must contain an error
     * @param <Value> value type
     * @param <Err> type
     * @return the same result with another value type
     * @throws Panic if the result contains no error
     * @deprecated use castErr() instead
     */
    @Deprecated
    public static <Value, Err> Result<Value, Err> err(final Result<?, Err> result) throws Panic {
        ((Result<?, Err>) result).getErr();
        return (Result<Value, Err>) result;
    }

    /**
     * casts the types of a result which contains an error.
     *
     * @param result which must contain an error
     * @param <Value> value type
     * @param <Err> type
     * @return the same result with other types
     * @throws Panic if the result contains no error
     */
    public static <Value, Err> Result<Value, Err> castErr(Result<?, ? extends Err> result) throws Panic {
        // getErr panics unless an error is present, so only failed results are recast. The same
        // instance is returned under an unchecked cast.
        result.getErr();
        return (Result<Value, Err>) result;
    }

    /**
     * casts the value type of this result, which must contain an error; see castErr(Result)
     */
    public final <OtherValue> Result<OtherValue, Err> castErr() throws Panic {
        return castErr(this);
    }

    /**
     * casts the types of a result which contains a value.
     *
     * @param result which must contain a value
     * @param <Value> value type
     * @param <Err> type
     * @return the same result with other types
     * @throws Panic if the result contains no value
     */
    public static <Value, Err> Result<Value, Err> castOk(Result<? extends Value, ?> result) throws Panic {
        // get panics unless a value is present, so only ok results are recast.
        result.get();
        return (Result<Value, Err>) result;
    }


    /**
     * Pattern matching of Result<value,error>.
     *
     * @param ifOk   consumes the value, if any
     * @param ifErr  consumes the error otherwise
     * @return the result of the applied function
     * @throws Panic if ifErr is null and ifOk was not applied
     */
    @Deprecated
    public final <Res> Res match(final Function<Res, Value> ifOk, final Function<Res, Err> ifErr) {
        // If ifOk is null, even an ok result goes to ifErr, which then receives a null error.
        if (ifOk != null && this.mValue != null)
            return ifOk.apply(this.mValue);
        else if (ifErr == null)
            throw new Panic("value AND error is null");
        else return ifErr.apply(mErr);
    }

    @Deprecated
    public final <OtherValue, OtherErr> Result<OtherValue, OtherErr> matchR(final Function<Result<OtherValue, OtherErr>, Value> ifOk,
                                                                            final Function<Result<OtherValue, OtherErr>, Err> ifErr) {
        if (ifOk != null && this.mValue != null)
            return ifOk.apply(this.mValue);
        else if (ifErr == null)
            throw new Panic("value AND error is null");
        else return ifErr.apply(mErr);
    }

    /**
     * gets a value otherwise fails.
     *
     * @return the Value
     * @throws Panic if there is no value
     */
    public final Value get() throws Panic {
        if (this.mValue != null) {
            return mValue;
        } else if (mErr instanceof std.Err) {
            // std.Err is unwrapped to its exception so the Panic keeps a real cause.
            throw new Panic("calling get() on a Result which contains an Err", ((std.Err) mErr).asException());
        } else {
            throw new Panic("calling get() on a Result which contains an Exception", mErr);
        }
    }

    public final Err getErr() throws Panic {
        if (mErr == null)
            throw new Panic("no error available. Result is: '" + mValue + "'");
        else
            return mErr;
    }

    public Throwable asException() throws Panic {
        if (mErr == null)
            throw new Panic("no error available. Result is: '" + mValue + "'");
        else {
            // std.Err converts via its own asException and Throwables are returned as they are.
            // Anything else is wrapped in a plain Exception carrying its toString.
            if (mErr instanceof std.Err)
                return ((std.Err) mErr).asException();
            if (mErr instanceof Throwable)
                return (Throwable) mErr;

            return new Exception(this.mErr.toString());
        }
    }

    /**
     * if a value cannot be returned, throws the exception which the given function creates from the
     * error.
     *
     * @param <E> exception type
     * @return the Value
     * @throws E if there is no value
     */
    public final <E extends Throwable> Value getOrThrow(final Function<E, Err> ifErrUnchecked) throws E {
        // The function gets the raw error and is never called for an ok result.
        if (mValue == null) {
            throw ifErrUnchecked.apply(mErr);
        } else {
            return mValue;
        }
    }

    /**
     * if a value cannot be returned, throws the exception which the given function creates from
     * asException().
     *
     * @param ifErrUnchecked creates the exception to throw
     * @param <E> exception type
     * @return the Value
     * @throws E if there is no value
     */
    public final <E extends Throwable> Value getOrThrowCause(final Function<E, Throwable> ifErrUnchecked) throws E {
        if (mValue == null) {
            throw ifErrUnchecked.apply(asException());
        } else {
            return mValue;
        }
    }

    /**
     * Returns null exactly when the result holds no value.
     */
    public final Value getOrNull() {
        return mValue;
    }

    public final Value getOrDefault(final Value defaultValue) {
        return this.mValue != null ? this.mValue : defaultValue;
    }

    /**
     * Logs at warn level only for error results and returns this, so it can sit in a call chain.
     */
    public Result<Value, Err> logErr() {
        if (hasErr()) {
            LoggerFactory.getLogger(Result.class).warn(getErr().toString());
        }

        return this;
    }

    /**
     * Definitely get a value.
     *
     * @param exceptionalValue returned if there is no value, must not be null
     * @return NOT null always
     * @throws IllegalArgumentException if exceptionalValue is null
     */
    public final Value get(final Value exceptionalValue) {
        // A null fallback is rejected even for an ok result, which keeps the non-null return
        // promise.
        if (exceptionalValue == null)
            throw new IllegalArgumentException("may not be null");
        else return this.mValue == null ? exceptionalValue : this.mValue;
    }

    /**
     * same as flatMap.
     *
     * @param <OtherValue> new modeled value
     * @return the result of ok if there is a value, otherwise the error with the new value type
     */
    @Deprecated
    public final <OtherValue> Result<OtherValue, Err> match(final Function<Result<OtherValue, Err>, Value> ok) {
        return flatMap(ok);
    }

    @Deprecated
    public final <OtherValue> Result<OtherValue, Err> ifOk(final Function<Result<OtherValue, Err>, Value> ok) {
        return flatMap(ok);
    }

    /**
     * same as flatMapErr.
     *
     * @param <OtherErr> final
     * @param not function to transform the error into a new result
     * @return the result of not if there is an error, otherwise the value with the new error type
     */
    @Deprecated
    public final <OtherErr> Result<Value, OtherErr> ifErr(final Function<Result<Value, OtherErr>, Err> not) {
        return flatMapErr(not);
    }

    public final <OtherValue> Result<OtherValue, Err> flatMap(final Function<Result<OtherValue, Err>, Value> ifValue) {
        // ifValue runs only for ok results, and its result is returned unchanged. Otherwise the
        // same error is wrapped in a new Result with the new value type.
        return this.isOk() ? ifValue.apply(this.mValue) : err(this.mErr);
    }

    public final <OtherErr> Result<Value, OtherErr> flatMapErr(final Function<Result<Value, OtherErr>, Err> ifErr) {
        // ok() may hand back the shared TRUE or FALSE instance here.
        return this.hasErr() ? ifErr.apply(this.mErr) : ok(this.mValue);
    }

    /**
     * Applies a pure function (no side effect) for a given value.
     *
     * @param retainProof function to map the value
     * @param <OtherValue> typical another value
     * @return the same error type if any
     */
    public final <OtherValue> Result<OtherValue, Err> map(final Function<OtherValue, Value> retainProof) {
        // If retainProof returns null, ok() throws IllegalArgumentException instead of producing
        // an empty result.
        return this.isOk() ? ok(retainProof.apply(this.mValue)) : err(this.mErr);
    }

    public final <OtherErr> Result<Value, OtherErr> mapErr(final Function<OtherErr, Err> converter) {
        // A null converted error makes err() throw.
        return this.hasErr() ? err(converter.apply(this.mErr)) : ok(this.mValue);
    }

    /**
     * "recovers" a failed result with the given value if the check of its error returns true.
     *
     * @param errorCheck   for the given error
     * @param recoveryValue to put in if the check is true
     * @return recovered or identical
     */
    public final Result<Value, Err> recoverIf(final Predicate<Err> errorCheck,
                                              final Value recoveryValue) {
        // recoveryValue must be non-null because ok() rejects null. The no-match branch returns an
        // equal copy, not this.
        if (hasErr() && errorCheck.apply(this.mErr)) {
            return ok(recoveryValue);
        } else return new Result<>(this.mValue, this.mErr);
    }

    /**
     * fail the result only if a check of value with a fixed Error Object returns true
     *
     * @param check for the current value, if true, will fail
     * @param error to carry
     * @return a failure or an identical result
     */
    public final Result<Value, Err> failIf(final Predicate<Value> check,
                                           final Err error) {
        // error must be non-null whenever the check matches, or err() throws.
        if (isOk() && check.apply(this.mValue)) {
            return err(error);
        } else return new Result<>(this.mValue, this.mErr);
    }

    /**
     * @deprecated use the Function variant instead
     */
    @Deprecated
    public final Result<Value, Err> failIf(final Predicate<Value> shouldMatchValue,
                                           final Supplier<? extends Err> error) {
        // The supplier is only called when the check matches.
        return failIf(shouldMatchValue, any -> error.get());
    }

    /**
     * fail the result if a check matches
     *
     * @param shouldMatchValue check for the current value
     * @param errorFn creates the error from the value
     * @return a failure or an identical result
     */
    public final Result<Value, Err> failIf(final Predicate<Value> shouldMatchValue,
                                           final Function<? extends Err, ? super Value> errorFn) {
        if (isOk() && shouldMatchValue.apply(this.mValue)) {
            return err(errorFn.apply(this.mValue));
        } else return new Result<>(this.mValue, this.mErr);
    }

    public <E extends Throwable> Result<Value, Err> onOk(final ExceptionalProcedure<Value, E> ifOk) throws E {
        if (isOk()) {
            ifOk.apply(this.mValue);
        }
        return this;
    }

    public <E extends Throwable> Result<Value, Err> onErr(final ExceptionalProcedure<Err, E> ifErr) throws E {
        if (hasErr()) {
            ifErr.apply(this.mErr);
        }
        return this;
    }

    public <R, E extends Throwable>
    @SuppressWarnings("unchecked")
    R let(final ExceptionalFunction<R, Result<Value, Err>, E> transformResult) throws E {
        return transformResult.apply(this);
    }

    /**
     * Decided by the value alone, and hasErr is its negation.
     */
    public final boolean isOk() {
        return this.mValue != null;
    }

    public final boolean hasErr() {
        return !isOk();
    }

    /**
     * checks whether the error is a std.Err of the given type.
     *
     * @param <E> enumeration type of the error value
     * @return true if the error is a std.Err with the given type
     */
    public final <E extends Enum<E>>
    @SuppressWarnings("unchecked")
    boolean isErr(E errorType) {
        // Only std.Err errors compare by type. Other error objects always give false.
        if (mErr instanceof std.Err) {
            return ((std.Err) mErr).getType() == errorType;
        } else {
            return false;
        }
    }

    /**
     * An assertion that the result must be ok, otherwise it panics
     *
     * @return identical result
     * @throws Panic if there is no value
     */
    public final Result<Value, Err> assertOk() throws Panic {
        if (this.mValue == null) {
            if (mErr instanceof std.Err) {
                throw new Panic("assertion violated: Result is not ok: " + ((std.Err) mErr).getClass().getName() + "->" + ((std.Err) mErr).getType(), ((std.Err) mErr).asException());
            } else {
                throw new Panic("assertion violated: Result is not ok, contains an Exception", mErr);
            }
        }

        return this;
    }

    /**
     * well, value equals, do nothing special
     *
     * @param o object
     * @return bool
     */
    public final boolean equals(final Object o) {
        // Value-based equality, so a shared TRUE equals any other ok(true)-style result.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Result<?, ?> rhs = (Result<?, ?>) o;

        if (mValue != null ? !mValue.equals(rhs.mValue) : rhs.mValue != null)
            return false;
        return !(mErr != null ? !mErr.equals(rhs.mErr) : rhs.mErr != null);

    }


    public final int hashCode() {
        int result = this.mValue != null ? this.mValue.hashCode() : 0;
        // Same fields as equals, combined with multiplier 31. For example, value hash 5 with no
        // error gives 5*31+0 = 155.
        result = 31 * result + (this.mErr != null ? this.mErr.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // Prints the value for ok results and the error's toString otherwise.
        return this.mValue != null ? this.mValue.toString() : this.mErr.toString();
    }
}
