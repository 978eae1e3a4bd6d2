package com.alnomex.desktop;

import com.alnomex.desktop.app.DataSource;
import com.alnomex.desktop.app.WorkspaceDescriptor;
import com.alnomex.desktop.operatingmode.NetworkScope;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A descriptor, its service provider, and one source-specific owner are kept
 * together. Cloud and Embedded export different capabilities, so the workspace
 * union does not pretend otherwise.
 */
final class WorkspaceRuntime {

    record CloudResources(AlnoMexApi api, SessionAccess session, LocalStore preferences) {
        CloudResources {
            Objects.requireNonNull(api);
            Objects.requireNonNull(session);
            Objects.requireNonNull(preferences);
        }
    }

    record EmbeddedResources(OfflineSession session, NetworkScope network) {
        EmbeddedResources {
            Objects.requireNonNull(session);
            Objects.requireNonNull(network);
        }
    }

    private final WorkspaceDescriptor descriptor;
    private final StoreServices services;
    private final CloudResources cloud;
    private final EmbeddedResources embedded;
    // Installed into the Cloud session only when the runtime is activated.
    private final SessionAccess.Context preparedCloudContext;
    private final AtomicBoolean activated = new AtomicBoolean();
    // Ensures resources are closed exactly once.
    private final AtomicBoolean retired = new AtomicBoolean();

    /**
     * The factories set exactly one of cloud and embedded. The services must match the
     * descriptor's source and key, or construction fails.
     */
    private WorkspaceRuntime(
        WorkspaceDescriptor descriptor,
        StoreServices services,
        CloudResources cloud,
        EmbeddedResources embedded,
        SessionAccess.Context preparedCloudContext
    ) {
        this.descriptor = Objects.requireNonNull(descriptor);
        this.services = Objects.requireNonNull(services);
        this.cloud = cloud;
        this.embedded = embedded;
        this.preparedCloudContext = preparedCloudContext;
        if (
            services.source() != descriptor.source()
                || !services.workspace().equals(descriptor.key())
        ) {
            throw new IllegalArgumentException("The service provider does not match the workspace runtime.");
        }
    }

    /**
     * The context reaches the services now, but activate() is what installs it into the session.
     */
    static WorkspaceRuntime cloud(
        WorkspaceDescriptor descriptor,
        AlnoMexApi api,
        SessionAccess session,
        SessionAccess.Context context,
        LocalStore preferences
    ) {
        if (descriptor.source() != DataSource.CLOUD) {
            throw new IllegalArgumentException("A Cloud runtime needs a Cloud descriptor.");
        }
        StoreServices services = StoreServiceProviders.create(
            descriptor,
            new StoreServiceProviders.CloudResources(api, session, context, preferences)
        );
        return new WorkspaceRuntime(
            descriptor,
            services,
            new CloudResources(api, session, preferences),
            null,
            context
        );
    }

    static WorkspaceRuntime embedded(WorkspaceDescriptor descriptor, OfflineSession session) {
        if (descriptor.source() != DataSource.EMBEDDED) {
            throw new IllegalArgumentException("An Embedded runtime needs an Embedded descriptor.");
        }
        // The network scope is derived from the workspace key and mode.
        NetworkScope network = NetworkScope.workspace(descriptor.key(), descriptor.mode());
        return new WorkspaceRuntime(
            descriptor,
            StoreServiceProviders.create(descriptor, new StoreServiceProviders.EmbeddedResources(session)),
            null,
            new EmbeddedResources(session, network),
            null
        );
    }

    WorkspaceDescriptor descriptor() { return descriptor; }
    StoreServices services() { return services; }
    CloudStoreServices cloudServices() {
        if (services instanceof CloudStoreServices cloudStoreServices) {
            return cloudStoreServices;
        }
        throw new IllegalStateException("This workspace does not use Cloud services.");
    }
    CloudResources cloud() {
        if (cloud == null) {
            throw new IllegalStateException("This workspace does not use Cloud resources.");
        }
        return cloud;
    }
    EmbeddedResources embedded() {
        if (embedded == null) {
            throw new IllegalStateException("This workspace does not use Embedded resources.");
        }
        return embedded;
    }
    /**
     * Reads the context from the Cloud services rather than the prepared one. An Embedded runtime
     * gets a ClassCastException.
     */
    SessionAccess.Context cloudContext() { return ((CloudStoreServices) services).context(); }

    /**
     * Makes the prepared Cloud context current. A runtime can be activated
     * only once and never after it has been retired.
     */
    void activate() {
        // A retired runtime owns closed resources; refuse before installing
        // its account context.
        if (retired.get()) {
            throw new IllegalStateException("A retired workspace cannot be activated.");
        }
        // compareAndSet lets only the first caller activate; a second call throws.
        if (!activated.compareAndSet(false, true)) {
            throw new IllegalStateException("This workspace is already active.");
        }
        if (cloud != null) {
            cloud.session().activate(preparedCloudContext);
        }
    }

    /**
     * Undoes activation when the owner cannot accept the switch, restoring the
     * previous Cloud context or clearing the workspace selection.
     */
    void rollbackActivation(WorkspaceRuntime previous) {
        // An Embedded candidate installed nothing, so there is nothing to undo.
        if (cloud == null) return;
        if (previous != null && previous.cloud != null) {
            // Reinstalls the previous runtime's current Cloud context. With no Cloud predecessor,
            // the selection is cleared instead.
            previous.cloud.session().activate(previous.cloudContext());
        } else {
            cloud.session().clearWorkspace();
        }
    }

    /** Delegates inside the Cloud provider that owns this runtime. */
    void refresh(SessionAccess.Context context) {
        // Refresh is allowed only between activation and retirement of a Cloud runtime.
        if (descriptor.source() != DataSource.CLOUD
            || !activated.get()
            || retired.get()) {
            throw new IllegalStateException("Only the active Cloud runtime can refresh its context.");
        }
        ((CloudStoreServices) services).refresh(context);
    }

    /** Closes this runtime's resources once; later calls do nothing. */
    void retire(boolean clearCloudSelection) {
        // For Cloud, the selection is cleared only when requested and this runtime was activated,
        // then the API network closes. For Embedded, the network closes here and the session
        // closes on a daemon thread so retire does not block. That close may not finish if the JVM
        // exits.
        if (!retired.compareAndSet(false, true)) return;
        if (cloud != null) {
            if (clearCloudSelection && activated.get()) cloud.session().clearWorkspace();
            cloud.api().network().close();
            return;
        }
        embedded.network().close();
        Thread close = new Thread(() -> {
            try {
                embedded.session().close();
            } catch (Exception ignored) {
                // Closing runs on a background thread; failures are ignored.
            }
        }, "close-offline-workspace");
        close.setDaemon(true);
        close.start();
    }

    /** Retires without clearing the Cloud workspace selection. */
    void discard() {
        retire(false);
    }
}
