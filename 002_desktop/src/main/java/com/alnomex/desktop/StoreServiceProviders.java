/*
 * Matches a workspace descriptor with the runtime resources for its data source and returns the
 * Store services for it. Cloud resources are checked against the workspace key, the network and
 * the authorization before new Cloud services are built. Embedded resources must belong to the
 * same workspace and ownership state, and they hand back their session's services. LAN needs no
 * resources. create and select both end by checking that the services report the expected source
 * and workspace.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.DataSource;
import com.alnomex.desktop.app.WorkspaceDescriptor;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.identity.AccessSnapshot;
import com.alnomex.desktop.operatingmode.UsageMode;

import java.util.Objects;
import java.util.function.Supplier;

/** Builds the Store services for a workspace from its runtime resources. */
final class StoreServiceProviders {
    /**
     * Sealing limits the resource kinds to the three records, one for each data source the
     * switches handle.
     */
    sealed interface Resources permits CloudResources, EmbeddedResources, LanResources { }

    record CloudResources(AlnoMexApi api, SessionAccess session, SessionAccess.Context context,
            LocalStore preferences) implements Resources {
        CloudResources {
            Objects.requireNonNull(api); Objects.requireNonNull(session);
            Objects.requireNonNull(context); Objects.requireNonNull(preferences);
        }
    }

    record EmbeddedResources(OfflineSession session) implements Resources {
        EmbeddedResources { Objects.requireNonNull(session); }
    }

    record LanResources() implements Resources { }

    private StoreServiceProviders() { }

    static StoreServices create(WorkspaceDescriptor descriptor, Resources resources) {
        Objects.requireNonNull(descriptor); Objects.requireNonNull(resources);
        // Availability is required before any resource is examined.
        descriptor.source().requireAvailable();
        StoreServices services = switch (descriptor.source()) {
            case CLOUD -> {
                if (!(resources instanceof CloudResources cloud))
                    throw wrongResources(descriptor.source());
                SessionAccess.Context context=cloud.context();
                // The key is rebuilt from the API's environment, the session's actor and the
                // context's Store. It must equal the descriptor's key, and the network must match
                // that key in Cloud mode.
                WorkspaceKey actual=new WorkspaceKey(
                        cloud.api().environment(), cloud.session().actor(), context.store().id());
                if (!descriptor.key().equals(actual)
                        || !cloud.api().network().matches(descriptor.key(), UsageMode.CLOUD))
                    throw new IllegalArgumentException(
                            "The Cloud resources belong to a different workspace.");
                // This also checks the access snapshot, not only the session.
                requireCloudContext(descriptor.key(), context);
                yield new CloudStoreServices(
                        cloud.api(), cloud.session(), context.store(),
                        cloud.preferences(), context.access());
            }
            case EMBEDDED -> {
                if (!(resources instanceof EmbeddedResources embedded))
                    throw wrongResources(descriptor.source());
                if (!descriptor.key().equals(embedded.session().authority.workspace()))
                    throw new IllegalArgumentException(
                            "The Embedded resources belong to a different workspace.");
                if (descriptor.ownership() != embedded.session().ownership)
                    throw new IllegalArgumentException(
                            "The Embedded resources have a different ownership state.");
                // The session's existing services are reused, not rebuilt.
                yield embedded.session().services;
            }
            case LAN -> {
                if (!(resources instanceof LanResources))
                    throw wrongResources(descriptor.source());
                yield new LanStoreServices(descriptor.key());
            }
        };
        // This final check covers all three branches, including services taken from an Embedded
        // session.
        if (services.source() != descriptor.source()
                || !services.workspace().equals(descriptor.key()))
            throw new IllegalArgumentException(
                    "The services do not match the prepared workspace runtime.");
        return services;
    }

    /**
     * The environment comes from the context's Store, while the actor and Store come from the
     * access snapshot. All three must equal the workspace key.
     */
    static void requireCloudContext(WorkspaceKey workspace, SessionAccess.Context context) {
        Objects.requireNonNull(workspace); Objects.requireNonNull(context);
        Objects.requireNonNull(context.access());
        AccessSnapshot authorization=context.access().snapshot();
        if (!workspace.environment().equals(context.store().environment())
                || !workspace.actorId().equals(authorization.actorId())
                || !workspace.storeId().equals(authorization.storeId()))
            throw new IllegalArgumentException(
                    "The Cloud authorization belongs to a different workspace.");
    }

    private static IllegalArgumentException wrongResources(DataSource source) {
        return new IllegalArgumentException(
                "The runtime resources do not match the " + source + " data source.");
    }

    /**
     * Only the supplier for the given source is called, so the other one may be null. LAN uses
     * neither supplier.
     */
    static StoreServices select(DataSource source, WorkspaceKey workspace,
            Supplier<? extends StoreServices> cloud, Supplier<? extends StoreServices> embedded) {
        Objects.requireNonNull(workspace);
        StoreServices services = switch (Objects.requireNonNull(source)) {
            case CLOUD -> Objects.requireNonNull(cloud).get();
            case EMBEDDED -> Objects.requireNonNull(embedded).get();
            case LAN -> new LanStoreServices(workspace);
        };
        // A null result, or services from another source or workspace, throws
        // IllegalArgumentException.
        if (services == null || services.source() != source || !workspace.equals(services.workspace()))
            throw new IllegalArgumentException("The services belong to a different workspace or data source.");
        return services;
    }

    static EmbeddedStoreServices embedded(OfflineSession session) {
        // The cast holds because the Embedded supplier builds an EmbeddedStoreServices, and select
        // returns that same object after its checks.
        return (EmbeddedStoreServices) select(DataSource.EMBEDDED, session.authority.workspace(),
                null, () -> new EmbeddedStoreServices(session));
    }
}
