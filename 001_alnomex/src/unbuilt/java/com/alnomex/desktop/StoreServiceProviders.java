/*
 * Checks that cloud resources and a workspace descriptor refer to the same environment, actor and
 * store before building the store's services from them.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.WorkspaceDescriptor;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.identity.AccessSnapshot;

import java.util.Objects;

/// Builds validated Store service bundles for the currently selected workspace.
final class StoreServiceProviders {
    record CloudResources(
            AlnoMexApi api,
            SessionAccess session,
            SessionAccess.Context context,
            LocalStore preferences
    ) {
        /**
         * All four resources are required, and a null fails at construction.
         */
        CloudResources {
            Objects.requireNonNull(api);
            Objects.requireNonNull(session);
            Objects.requireNonNull(context);
            Objects.requireNonNull(preferences);
        }
    }

    private StoreServiceProviders() {
    }

    static StoreServices create(WorkspaceDescriptor descriptor, CloudResources resources) {
        Objects.requireNonNull(descriptor);
        Objects.requireNonNull(resources);
        SessionAccess.Context context = resources.context();
        // The key that the resources imply: the API environment, the session actor and the
        // context's store id.
        WorkspaceKey expected = new WorkspaceKey(
                resources.api().environment(),
                resources.session().actor(),
                context.store().id()
        );
        // Both the key and the API network must match the descriptor; for example, a session for a
        // different actor gives a different key and is rejected.
        if (!descriptor.key().equals(expected) || !resources.api().network().matches(descriptor.key())) {
            throw new IllegalArgumentException("The HTTP resources belong to a different workspace.");
        }
        requireCloudContext(descriptor.key(), context);
        return new CloudStoreServices(resources.api(), resources.session(), context.store(),
                resources.preferences(), context.access());
    }

    /**
     * Compares the workspace with the store's environment and with the actor and store ids in the
     * access snapshot, so an authorization issued for another actor or store is refused.
     */
    static void requireCloudContext(WorkspaceKey workspace, SessionAccess.Context context) {
        Objects.requireNonNull(workspace);
        Objects.requireNonNull(context);
        Objects.requireNonNull(context.access());
        AccessSnapshot authorization = context.access().snapshot();
        if (!workspace.environment().equals(context.store().environment())
                || !workspace.actorId().equals(authorization.actorId())
                || !workspace.storeId().equals(authorization.storeId())) {
            throw new IllegalArgumentException("The Cloud authorization belongs to a different workspace.");
        }
    }
}
