/*
 * Builds small modules and declares them on the ServiceContainer taken from a holder. Each helper
 * defines a local ServiceDSL.Module subclass whose fields carry its declarations: an Exports list
 * for provide, or a require of the container, optional Imports, a startIf event and a run body for
 * runOnce. The run body does not call the user function directly; it submits a task to the main
 * executor that calls it and then removes the module from the container in a finally block. The
 * ifState overloads wait for their event to start the module, while the other runOnce starts it
 * right after declaring.
 */
package std.services;

import java.util.List;

import std.Lang;
import std.RefObject;
import std.concurrent.Exec;

public class Services {

    public static ServiceContainer.DeclaredModule provide(final ServiceContainerHolder vmHolder, Object... instances) {
        @ServiceDSL.DeclarationOffset(1)
        class Provide extends ServiceDSL.Module {
            ServiceDSL.Exports exports;
            Provide(){
                // Exports.provide keeps a strong reference to each instance next to its weak one,
                // so the exported objects stay reachable while this module holds them.
                exports = ServiceDSL.Exports.provide(instances);
            }
        }
        return vmHolder.getServiceContainer().declare(new Provide());
    }

    /**
     * Rethrows the first unhandled error of a failed module on the main executor.
     *
     * This method is useful for debugging/testing.
     */
    public static void crashWhenModuleFailing(ServiceContainerHolder vmHolder) {
        // Each status change queues a check on the main executor, so the status is read when that
        // task runs, not when the receiver was called. Only the first recorded error is examined,
        // and only if it is not marked handled; a Failed module with an empty error list is passed
        // over.
        vmHolder.getServiceContainer().registerModuleStatusReceiver(module -> Exec.inMain().submit(()->{
            if(module.getStatus() == ServiceContainer.ServiceStatus.Failed){
                List<ServiceContainer.ModuleError> errors = module.getErrors();
                if (errors.size() > 0 && !errors.get(0).isHandled()) {
                    Lang.println("got unhandled module crash");
                    // The rethrow happens inside the task on the main executor, not in the
                    // container's status callback.
                    Lang.throwUncheckedException(errors.get(0).getError().asException());
                }
            }
        }));
    }

    public static <P1> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder vmHolder, ServiceDSL.IfState ifState, Runnable func) {
        @ServiceDSL.DeclarationOffset(1)
        class RunOnceIf extends ServiceDSL.Module {
            ServiceDSL.require<ServiceContainer> serviceContainer;
            ServiceDSL.event on;
            ServiceDSL.run once;
            RunOnceIf(){
                // startIf's event starts this module only when the event's class is assignable to
                // ifState's class and the module raising it has exactly ifState's status;
                // otherwise it returns Ignored and the module stays unstarted.
                on = ServiceDSL.Events.startIf(ifState.getWhat(), ifState.getStatus());
                // Inside the lambda, this is the RunOnceIf instance, so the finally removes this
                // very module, and it runs whether func returns or throws.
                once = ()-> Exec.inMain().submit(()->{
                    try{
                        func.run();
                    }finally {
                        // serviceContainer is never assigned in this class; it is read only when
                        // the task runs on the main executor.
                        serviceContainer.require().remove(this);
                    }
                });
            }
        }
        return vmHolder.getServiceContainer().declare(new RunOnceIf());
    }

    public static <P1> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder vmHolder, ServiceDSL.IfState ifState, Class<P1> p1, Procedure1<P1> func) {
        @ServiceDSL.DeclarationOffset(1)
        class RunOnceIf extends ServiceDSL.Module {
            ServiceDSL.require<ServiceContainer> serviceContainer;
            ServiceDSL.Imports imports;
            ServiceDSL.event on;
            ServiceDSL.run once;
            RunOnceIf(){
                // One Require declaration per class, whose value is whatever was passed to
                // setValue and stays null until then.
                imports = ServiceDSL.Imports.define().require(p1).create();
                on = ServiceDSL.Events.startIf(ifState.getWhat(), ifState.getStatus());
                once = ()-> Exec.inMain().submit(()->{
                    try{
                        // get returns the value of the first Require whose declared type is
                        // assignable to the class asked for; since imports was built from p1, a
                        // match exists.
                        func.apply(imports.get(p1));
                    }catch(ServiceDSL.DependencyNotDeclaredException exc){
                        Lang.throwUncheckedException(exc);
                    }finally {
                        serviceContainer.require().remove(this);
                    }
                });
            }
        }
        return vmHolder.getServiceContainer().declare(new RunOnceIf());
    }

    public static <P1,P2> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder vmHolder, ServiceDSL.IfState ifState, Class<P1> p1, Class<P2> p2, Procedure2<P1,P2> func) {
        @ServiceDSL.DeclarationOffset(1)
        class RunOnceIf extends ServiceDSL.Module {
            ServiceDSL.require<ServiceContainer> serviceContainer;
            ServiceDSL.Imports imports;
            ServiceDSL.event on;
            ServiceDSL.run once;
            RunOnceIf(){
                imports = ServiceDSL.Imports.define().require(p1, p2).create();
                on = ServiceDSL.Events.startIf(ifState.getWhat(), ifState.getStatus());
                once = ()-> Exec.inMain().submit(()->{
                    try{
                        // get scans in declaration order. With p1 = Number.class and p2 =
                        // Integer.class, get(p2) skips the Number entry because Integer is not
                        // assignable from Number and returns the second value; with p1 =
                        // Integer.class and p2 = Number.class, get(p2) matches the Integer entry
                        // first and returns its value, the same one p1 receives.
                        func.apply(imports.get(p1), imports.get(p2));
                    }catch(ServiceDSL.DependencyNotDeclaredException exc){
                        // The checked exception is rethrown unchecked so it fits the Runnable
                        // given to the executor; the finally block still removes the module.
                        Lang.throwUncheckedException(exc);
                    }finally {
                        serviceContainer.require().remove(this);
                    }
                });
            }
        }
        return vmHolder.getServiceContainer().declare(new RunOnceIf());
    }

    public static <P1,P2,P3> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder vmHolder, ServiceDSL.IfState ifState, Class<P1> p1, Class<P2> p2, Class<P3> p3, Procedure3<P1,P2,P3> func) {
        @ServiceDSL.DeclarationOffset(1)
        class RunOnceIf extends ServiceDSL.Module {
            ServiceDSL.require<ServiceContainer> serviceContainer;
            ServiceDSL.Imports imports;
            ServiceDSL.event on;
            ServiceDSL.run once;
            RunOnceIf(){
                imports = ServiceDSL.Imports.define().require(p1, p2, p3).create();
                on = ServiceDSL.Events.startIf(ifState.getWhat(), ifState.getStatus());
                once = ()-> Exec.inMain().submit(()->{
                    try{
                        // Arguments are fetched in order p1, p2, p3, each with the same
                        // first-match lookup described above.
                        func.apply(imports.get(p1), imports.get(p2), imports.get(p3));
                    }catch(ServiceDSL.DependencyNotDeclaredException exc){
                        Lang.throwUncheckedException(exc);
                    }finally {
                        serviceContainer.require().remove(this);
                    }
                });
            }
        }
        return vmHolder.getServiceContainer().declare(new RunOnceIf());
    }

    public static <P1,P2,P3,P4> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder vmHolder, ServiceDSL.IfState ifState, Class<P1> p1, Class<P2> p2, Class<P3> p3, Class<P4> p4, Procedure4<P1,P2,P3,P4> func) {
        @ServiceDSL.DeclarationOffset(1)
        class RunOnceIf extends ServiceDSL.Module {
            ServiceDSL.require<ServiceContainer> serviceContainer;
            ServiceDSL.Imports imports;
            ServiceDSL.event on;
            ServiceDSL.run once;
            RunOnceIf(){
                imports = ServiceDSL.Imports.define().require(p1, p2, p3, p4).create();
                on = ServiceDSL.Events.startIf(ifState.getWhat(), ifState.getStatus());
                once = ()-> Exec.inMain().submit(()->{
                    try{
                        // Same first-match lookup for all four classes; repeated or related
                        // classes can hand one value to several parameters.
                        func.apply(imports.get(p1), imports.get(p2), imports.get(p3), imports.get(p4));
                    }catch(ServiceDSL.DependencyNotDeclaredException exc){
                        Lang.throwUncheckedException(exc);
                    }finally {
                        serviceContainer.require().remove(this);
                    }
                });
            }
        }
        return vmHolder.getServiceContainer().declare(new RunOnceIf());
    }

    public static <P1> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder vmHolder, Class<P1> p1, Procedure1<P1> func) {
        RefObject<ServiceContainer.DeclaredModule> moduleRef = new RefObject<>();
        @ServiceDSL.DeclarationOffset(1)
        class RunOnce extends ServiceDSL.Module {
            ServiceDSL.require<ServiceContainer> serviceContainer;
            ServiceDSL.Imports imports;
            /**
             * Paired with no event, so nothing in this module waits on another module's status.
             */
            ServiceDSL.run exec;
            RunOnce(){
                imports = ServiceDSL.Imports.define().require(p1).create();
                exec = ()-> Exec.inMain().submit(()->{
                    try{
                        func.apply(imports.get(p1));
                    }catch(ServiceDSL.DependencyNotDeclaredException exc){
                        Lang.throwUncheckedException(exc);
                    }finally {
                        serviceContainer.require().remove(this);
                    }
                });
            }
        }
        ServiceContainer.DeclaredModule module = vmHolder.getServiceContainer().declare(new RunOnce());
        moduleRef.set(module);
        // start is called right after declare instead of waiting on an event; func itself still
        // runs later, when the main executor takes the submitted task.
        module.start();
        return module;
    }

    /**
     * Callback shapes for runOnce, one per arity from one to four, whose arguments come from
     * Imports lookups.
     */
    public static interface Procedure1<P1>{
        void apply(P1 p1);
    }
    public static interface Procedure2<P1,P2>{
        void apply(P1 p1, P2 p2);
    }
    public static interface Procedure3<P1,P2,P3>{
        void apply(P1 p1, P2 p2, P3 p3);
    }
    public static interface Procedure4<P1,P2,P3,P4>{
        void apply(P1 p1, P2 p2, P3 p3, P4 p4);
    }
}
