package de.brilaro.core.app;

/**
 * Names a module (by id) that must have started before the module that declares the dependency.
 */
public class ModuleDependency {
    private final String mId;

    public ModuleDependency(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModuleDependency && mId.equals(((ModuleDependency) o).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return "depends on " + mId;
    }
}
