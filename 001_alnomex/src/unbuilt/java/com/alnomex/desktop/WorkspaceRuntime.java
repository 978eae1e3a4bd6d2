/*
 * Bundles one Cloud workspace: its descriptor, its store services, the API, session and
 * preferences, and the session context it will activate. Two atomic flags make activation and
 * retirement one-shot. retire() also closes the API's network. The recovery scope is captured at
 * construction so later checks can tell whether it changed. WorkspaceRuntimeManager drives
 * activate, rollbackActivation and retire.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.WorkspaceDescriptor;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/** A prepared workspace that can be activated once and retired once. */
final class WorkspaceRuntime {
    private final WorkspaceDescriptor descriptor;
    private final StoreServices services;
    private final CloudResources cloud;
    private final SessionAccess.Context preparedCloudContext;
    private final String recoveryScope;
    /**
     * Once set, neither flag is ever reset, so a runtime goes from prepared to active to retired
     * only once.
     */
    private final AtomicBoolean activated = new AtomicBoolean();
    private final AtomicBoolean retired = new AtomicBoolean();

    record CloudResources(AlnoMexApi api, SessionAccess session, LocalStore preferences) {
        CloudResources {
            Objects.requireNonNull(api);
            Objects.requireNonNull(session);
            Objects.requireNonNull(preferences);
        }
    }

    private WorkspaceRuntime(
            WorkspaceDescriptor descriptor,
            StoreServices services,
            CloudResources cloud,
            SessionAccess.Context preparedCloudContext) {
        this.descriptor = Objects.requireNonNull(descriptor);
        this.services = Objects.requireNonNull(services);
        this.cloud = Objects.requireNonNull(cloud);
        this.preparedCloudContext = Objects.requireNonNull(preparedCloudContext);
        // This is a snapshot taken at construction. recoveryScopeChanged() compares it with the
        // API's current value.
        recoveryScope = cloud.api().recoveryScope();
        // Rejects services built for a different workspace key than the descriptor.
        if (!services.workspace().equals(descriptor.key())) {
            throw new IllegalArgumentException(
                    "The service provider does not match the workspace runtime.");
        }
    }

    static WorkspaceRuntime cloud(
            WorkspaceDescriptor descriptor,
            AlnoMexApi api,
            SessionAccess session,
            SessionAccess.Context context,
            LocalStore preferences) {
        // The provider resources also carry the context. The runtime keeps that context separately
        // to activate it later.
        var resources = new StoreServiceProviders.CloudResources(api, session, context, preferences);
        return new WorkspaceRuntime(
                descriptor,
                StoreServiceProviders.create(descriptor, resources),
                new CloudResources(api, session, preferences),
                context);
    }

    WorkspaceDescriptor descriptor() {
        return descriptor;
    }

    StoreServices services() {
        return services;
    }

    CloudStoreServices cloudServices() {
        if (services instanceof CloudStoreServices result) return result;
        throw new IllegalStateException("This workspace does not use Cloud services.");
    }

    CloudResources cloud() {
        return cloud;
    }

    /**
     * This casts directly, so it relies on the services being CloudStoreServices. It reflects any
     * refresh() applied since construction.
     */
    SessionAccess.Context cloudContext() {
        return ((CloudStoreServices) services).context();
    }

    boolean recoveryScopeChanged() {
        return !recoveryScope.equals(cloud.api().recoveryScope());
    }

    boolean recoveryScopeChangedOnServer() throws Exception {
        return cloud.api().recoveryScopeChangedOnServer();
    }

    /**
     * The retired check comes first, so a retired runtime is never activated. The compareAndSet
     * lets only one caller through.
     */
    void activate() {
        if (retired.get()) {
            throw new IllegalStateException("A retired workspace cannot be activated.");
        }
        if (!activated.compareAndSet(false, true)) {
            throw new IllegalStateException("This workspace is already active.");
        }
        // Activates the context captured at construction, not one from a later refresh().
        cloud.session().activate(preparedCloudContext);
    }

    /**
     * Restores the previous runtime's current context, or clears the workspace when there was
     * none. It does not reset activated, so this runtime cannot be activated again.
     */
    void rollbackActivation(WorkspaceRuntime previous) {
        if (previous != null) previous.cloud.session().activate(previous.cloudContext());
        else cloud.session().clearWorkspace();
    }

    /**
     * Allowed only between activate() and retire().
     */
    void refresh(SessionAccess.Context context) {
        if (!activated.get() || retired.get()) {
            throw new IllegalStateException("Only the active Cloud runtime can refresh its context.");
        }
        ((CloudStoreServices) services).refresh(context);
    }

    /**
     * Repeated calls return early. The Cloud selection is cleared only when asked and only if this
     * runtime was ever activated. The network is closed in every first call.
     */
    void retire(boolean clearCloudSelection) {
        if (!retired.compareAndSet(false, true)) return;
        if (clearCloudSelection && activated.get()) cloud.session().clearWorkspace();
        cloud.api().network().close();
    }

    /**
     * Retires without touching the session's workspace selection.
     */
    void discard() {
        retire(false);
    }
}
