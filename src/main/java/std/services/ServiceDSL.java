package std.services;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import std.Callable;
import std.Lang;
import std.Optional;

/**
 * The vocabulary that module classes use to declare themselves: marker types, field interfaces,
 * annotations and builders for imports, exports and events.
 */
public class ServiceDSL {
    /**
     * Starts the module when a certain module has reached the target status
     * example:
     * <pre><code>
     *     ifExport(FooBarService.class, ServiceContainer.ServiceStatus.Started)
     * </code></pre>
     */
    public static IfState ifExport(Class<?> exportTypeRequired, ServiceContainer.ServiceStatus fixedStatusRequired){
        // Only pairs the type with the status. Nothing is checked until the pair is handed to
        // Events.startIf.
        return new IfState(exportTypeRequired, fixedStatusRequired);
    }

    // injector helpers
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DeclarationOffset {
        /**
         * Runtime retention keeps this annotation readable by reflection on module classes.
         */
        int value();
    }

    /**
     * Runtime retention keeps this annotation readable by reflection on module classes.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface After {
        /**
         * @return the exports that have to load before this module
         */
        Class<?>[] value();
    }

    // public tagging interfaces

    public static abstract class Module {
        // just a marker class to mark this class as a module
    }

    /**
     * The default type of a 'module initializer'
     */
    public interface run extends Runnable {}

    /**
     * Declares that this module wants to export a Type
     */
    public interface export<T> extends Callable<T> {}

    /**
     * Carries only the requested class. require() here always returns null.
     */
    public static class DeclRequire<T> implements require<T> {
        Class<T> requiredClass;

        public DeclRequire(Class<T> requiredClass) {
            this.requiredClass = requiredClass;
        }
        public Class<T> getRequiredClass(){
            return requiredClass;
        }
        @Override
        public T require() {
            return null;
        }
    }

    /**
     * Declares that this module has a hard requirement for this type
     */
    public interface require<T>{
        T require(); // ask the container for the a running module exporting a instance of that type
    }

    /**
     * Ask the service container for a certain instance of type T. The value is optional and might not be there.
     */
    public interface wants<T> {
        Optional<T> want();
    }

    public static class Imports{
        public static ImportsBuilder define() {
            return new ImportsBuilder();
        }
        private final List<DeclarationScanner.Declaration> mImports;
        private Imports(List<DeclarationScanner.Declaration> lst){
            mImports = lst;
        }
        /**
         * Returns the value of the first Require declaration whose declared type is `what` or a
         * subtype of it. When several entries qualify, list order decides. The value is whatever
         * setValue stored and is null before that call. Throws if no entry qualifies.
         */
        public<T> T get(Class<T> what) throws DependencyNotDeclaredException {
            for(DeclarationScanner.Declaration decl : mImports){
                if(decl.getType() == DeclarationScanner.DeclarationType.Require &&
                   what.isAssignableFrom(((DeclarationScanner.DeclarationRequire)decl).getDeclaredType())
                        ){
                    return (T) ((DeclarationScanner.DeclarationRequire)decl).getValue();
                }
            }
            throw new DependencyNotDeclaredException(what.getName());
        }
        public List<DeclarationScanner.Declaration> getDeclarations(){
            return mImports;
        }
    }

    public static class DependencyNotDeclaredException extends Exception{
        public DependencyNotDeclaredException(String s) {
            super(s);
        }
    }

    public static class ImportsBuilder{
        private final List<DeclarationScanner.Declaration> mImports;
        ImportsBuilder(){
            mImports = new ArrayList<>();
        }
        /**
         * Adds one entry per class and keeps the argument order. A class passed twice adds two
         * entries, but get() only ever reaches the first.
         */
        public ImportsBuilder require(Class<?>... declaredTypes){
            for(Class<?> cls : declaredTypes){
                mImports.add(new ImportsRequire(cls));
            }
            return this;
        }
        public Imports create(){
            // A snapshot in an unmodifiable list: later require() calls on this builder do not
            // change an Imports already created.
            return new Imports(Collections.unmodifiableList(new ArrayList<>(mImports)));
        }
    }

    public static class Exports{
        private final List<DeclarationScanner.Declaration> mExports;
        private Exports(List<DeclarationScanner.Declaration> lst){
            mExports = lst;
        }
        /**
         * Each instance is wrapped with alwaysAllocate false, so it is strongly held for as long
         * as the Exports is. An empty argument list gives no export declarations.
         */
        public static Exports provide(Object... instances){
            List<DeclarationScanner.Declaration> instanceDecls = new ArrayList<>();
            for(Object inst : instances){
                instanceDecls.add(new ImplExportsInstance(false, inst));
            }
            return new Exports(instanceDecls);
        }
        public List<DeclarationScanner.Declaration> getDeclarations(){
            return mExports;
        }
    }

    public static class Events{
        public static ServiceDSL.event startIf(final Class<?> exportClsReq, final ServiceContainer.ServiceStatus fixedStatusRequired) {
            return new ServiceDSL.event() {
                /**
                 * Starts the current module if the event type matches and the module creating the event has
                 * reached the required status.
                 *
                 * @param moduleNeedingTheDependency the module which creates the event
                 * @param eventClsRequired the type the event is about
                 * @param moduleResolvingTheDependencChange the current module
                 * @return Processed if the current module was started, Ignored otherwise
                 */
                @Override
                public DeclarationScanner.EventAction onStatusChanged(ServiceContainer.DeclaredModule moduleNeedingTheDependency, Class<?> eventClsRequired, ServiceContainer.DeclaredModule moduleResolvingTheDependencChange) {
                    // Two conditions must hold: the event type must be the required class or a
                    // subtype of it, and the emitting module's status must equal the required
                    // status exactly. Any other status, including a later one, is Ignored.
                    if(exportClsReq.isAssignableFrom(eventClsRequired)) {
                        if (moduleNeedingTheDependency.getStatus() == fixedStatusRequired) {
                            Lang.println("Event: starting module {}, because {} reached {}", moduleResolvingTheDependencChange, eventClsRequired.getName(), fixedStatusRequired);
                            moduleResolvingTheDependencChange.start();
                            return DeclarationScanner.EventAction.Processed;
                        }
                    }
                    return DeclarationScanner.EventAction.Ignored;
                }

                @Override
                public DeclarationScanner.DeclarationType getType(){
                    return DeclarationScanner.DeclarationType.Event;
                }
            };
        }
    }
    public static interface event extends DeclarationScanner.DeclarationEvent {
    }

    private static class ImportsRequire implements DeclarationScanner.DeclarationRequire{

        /**
         * Null until the container calls setValue. getValue and getImportedValue return the same
         * field.
         */
        private Object mValue;
        private final Class<?> mType;
        ImportsRequire(Class<?> type){
             mType = type;
        }
        @Override
        public Class<?> getDeclaredType(){
            return mType;
        }
        @Override
        public void setValue(Object instance) {
            mValue = instance;
        }
        @Override
        public Object getValue(){
            return mValue;
        }
        @Override
        public Object getImportedValue(){
            return mValue;
        }
        @Override
        public DeclarationScanner.DeclarationType getType() {
            return DeclarationScanner.DeclarationType.Require;
        }
    }

    private static class ImplExportsInstance implements DeclarationScanner.DeclarationExport {
        /**
         * The weak reference is what callers read. The hard reference, kept when alwaysAllocate is
         * false, stops the instance from being collected so getDeclaredType does not throw.
         */
        private final WeakReference<Object> mInstance;
        private Object mHardRef;
        ImplExportsInstance(boolean alwaysAllocate, Object instance){
            mInstance = new WeakReference<>(instance);
            if(!alwaysAllocate){ // keep a strong reference so the instance is not collected
                mHardRef = instance;
            }
            Objects.requireNonNull(mInstance);
        }
        @Override
        public Class<?> getDeclaredType(){
            Object obj = mInstance.get();
            if(obj == null){
                // Reachable only when no hard reference was kept and the instance has been
                // collected.
                throw new RuntimeException("instance already gone");
            }
            return obj.getClass();
        }
        @Override
        public Object getExport() {
            return mInstance.get();
        }
        @Override
        public DeclarationScanner.DeclarationType getType() {
            return DeclarationScanner.DeclarationType.Export;
        }
        /**
         * The instance is supplied ready-made, so there is nothing to create or free.
         */
        @Override
        public void createExport() throws Throwable {
        }
        @Override
        public void freeExport() {
        }
    }

    public static class IfState{
        private final Class<?> mWhat;
        private final ServiceContainer.ServiceStatus mStatus;
        private IfState(Class<?> what, ServiceContainer.ServiceStatus status){
            mWhat = what;
            mStatus = status;
        }
        public ServiceContainer.ServiceStatus getStatus(){
            return mStatus;
        }
        public Class<?> getWhat(){
            return mWhat;
        }
    }
}
