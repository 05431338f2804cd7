package de.brilaro.core.app;

/**
 * Names a module (by id) that must have started before the module that declares the dependency.
 */
public class ModuleDependency {
    private final String mId;

    public ModuleDependency(String id) {
        mId = id;
    }

    /**
     * The given dependencies followed by the further ones, each id once, in order.
     */
    public static ModuleDependency[] mergeVar(ModuleDependency[] deps, ModuleDependency... more) {
        java.util.LinkedHashSet<ModuleDependency> all = new java.util.LinkedHashSet<>();
        if (deps != null) {
            all.addAll(java.util.Arrays.asList(deps));
        }
        all.addAll(java.util.Arrays.asList(more));
        return all.toArray(new ModuleDependency[0]);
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
