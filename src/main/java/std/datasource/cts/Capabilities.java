/*
 * Holds what a datasource declares it can do, as three sets of Cap entries: abstraction classes,
 * projectable Field classes and QueryMaster queries, each tagged Guaranteed or Optional.
 * CapabilitiesBuilder gathers entries into mutable sets through chained add calls. Its create
 * hands unmodifiable views of those sets to the private constructor, then starts fresh sets so the
 * builder can be reused. The has* lookups scan a set linearly and need both the value and the
 * availability tag to match.
 */
package std.datasource.cts;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import std.Optional;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Field;

/**
 * Declares what a datasource offers: abstractions, queries and the Fields it can output.
 */
public final class Capabilities {
    private final Set<Cap<Class<?>>> mAbstractions;
    private final Set<Cap<Class<? extends Field<?>>>> mProjections;
    private final Set<Cap<? extends QueryMaster>> mQueries;

    // isolation levels are accepted but not kept
    private Capabilities(final Set<Cap<Class<?>>> abstractions,
                         final Set<Cap<Class<? extends Field<?>>>> projections,
                         final Set<Cap<? extends QueryMaster>> queries,
                         final Set<Cap<DataSource.IsolationLevel>> isolations) {
        mAbstractions = abstractions;
        mProjections = projections;
        mQueries = queries;
    }

    public static Capabilities create(
            final Set<Cap<Class<? extends Field<?>>>> projections,
            final Set<Cap<? extends QueryMaster>> queries,
            final Set<Cap<Class<?>>> abstractions, final Set<Cap<DataSource.IsolationLevel>> isolations) {
        // The arguments arrive as projections, queries, abstractions, isolations and are reordered
        // here to match the constructor, so callers must keep this method's order.
        return new Capabilities(abstractions, projections, queries, isolations);
    }


    /**
     * Returns the stored set itself. From CapabilitiesBuilder this is an unmodifiable view, but a
     * set passed directly to create comes back as given.
     */
    public Set<Cap<? extends QueryMaster>> getQueries() {
        return mQueries;
    }

    public boolean hasProjection(AvailabilityCategory availability, Class<? extends Field> field) {
        // Both the class and the enum are compared with ==, and the tag must match exactly. A
        // projection declared as Cap.guaranteed(X.class) answers true for (Guaranteed, X.class)
        // but false for (Optional, X.class). An empty set gives false.
        for (final Cap<?> cap : mProjections) if (cap.get() == field && cap.getAvailability() == availability) return true;
        return false;
    }

    public boolean hasDataSourceAbstraction(AvailabilityCategory availability, Class<?> abstraction) {
        // Works like hasProjection over the abstractions; a subclass of a declared class does not
        // match, since classes are compared by reference.
        for (final Cap<?> cap : mAbstractions) if (cap.get() == abstraction && cap.getAvailability() == availability) return true;
        return false;
    }


    public static class CapabilitiesBuilder {

        private Set<Cap<Class<?>>> mAbstractions;
        private Set<Cap<Class<? extends Field<?>>>> mProjections;
        private Set<Cap<? extends QueryMaster>> mQueries;
        private Set<Cap<DataSource.IsolationLevel>> mIsolations;

        private CapabilitiesBuilder() {
            init();
        }

        private void init() {
            mProjections = new HashSet<>();
            mQueries = new HashSet<>();
            mAbstractions = new HashSet<>();
            mIsolations = new HashSet<>();
        }

        public static CapabilitiesBuilder declare() {
            return new CapabilitiesBuilder();
        }

        public CapabilitiesBuilder addProjection(Cap<Class<? extends Field<?>>> prj) {
            // A Cap equal to one already present is dropped, and equality ignores the comment.
            // Adding optional(X, "a") and then optional(X, "b") keeps only the first.
            mProjections.add(prj);
            return this;
        }

        public CapabilitiesBuilder addQuery(Cap<? extends QueryMaster> query) {
            mQueries.add(query);
            return this;
        }

        public CapabilitiesBuilder addAbstraction(Cap<Class<?>> abstraction) {
            mAbstractions.add(abstraction);
            return this;
        }

        public CapabilitiesBuilder addIsolation(Cap<DataSource.IsolationLevel> isolation) {
            mIsolations.add(isolation);
            return this;
        }

        public Capabilities create() {
            final Capabilities cap =
                    Capabilities.create(wrap(mProjections), wrap(mQueries), wrap(mAbstractions),
                            wrap(mIsolations));
            // This must come after the wrap calls. It points the builder at new empty sets, so
            // later add calls cannot show through the views now held by cap, and the next create
            // starts from nothing.
            init();
            return cap;
        }

        private<T> Set<T> wrap(final Set<T> set) {
            return Collections.unmodifiableSet(set);
        }

    }


    public enum AvailabilityCategory {
        Guaranteed,
        Optional
    }

    public static final class Cap<T> {

        private final AvailabilityCategory mAvailability;
        private final Optional<String> mComment;
        private final T mValue;

        private Cap(AvailabilityCategory availability, Optional<String> comment, T value) {
            mAvailability = availability;
            mComment = comment;
            mValue = value;
        }

        public static <T> Cap<T> guaranteed(T value) {
            return new Cap<>(AvailabilityCategory.Guaranteed, Optional.<String>none(), value);
        }

        public static <T> Cap<T> optional(T value, String comment) {
            return new Cap<>(AvailabilityCategory.Optional, Optional.some(comment), value);
        }

        public AvailabilityCategory getAvailability() {
            return mAvailability;
        }

        public T get() {
            return mValue;
        }

        /**
         * Equality uses only the availability tag and the value; the comment plays no part. mValue
         * must be non-null, since it is dereferenced here and in hashCode.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final Cap<?> cap = (Cap<?>) o;

            if (mAvailability != cap.mAvailability) return false;
            return mValue.equals(cap.mValue);
        }

        @Override
        public int hashCode() {
            int result = mAvailability.hashCode();
            result = 31 * result + mValue.hashCode();
            return result;
        }


        @Override
        public String toString() {
            return "Cap{" +
                    "mAvailability=" + mAvailability +
                    ", mComment=" + mComment +
                    ", mValue=" + mValue +
                    '}';
        }
    }

}
