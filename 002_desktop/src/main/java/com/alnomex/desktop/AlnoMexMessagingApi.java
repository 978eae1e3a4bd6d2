/*
 * Connects the Cloud live-update messaging to the desktop session for one Store. The Store ID is
 * fixed at construction. Each bootstrap and authorization call reads a fresh session context for
 * that Store. Order details come through a sales history service built for the same Store.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.features.sales.model.OrderRecord;

import java.io.IOException;
import java.util.Objects;

/** Adapts the desktop session to the Cloud live-update messaging. */
final class AlnoMexMessagingApi implements CloudMessagingApi {
    private final AlnoMexApi api; private final SessionAccess session; private final String storeId;
    private final SalesHistoryService sales;
    AlnoMexMessagingApi(AlnoMexApi api, SessionAccess session, CloudStore store) {
        this.api=Objects.requireNonNull(api); this.session=Objects.requireNonNull(session);
        this.storeId=store.id(); this.sales=new SalesHistoryService(api, session, store, true);
    }
    @Override public String storeId() { return storeId; }
    @Override public String actorId() { return session.actor(); }
    @Override public PusherBootstrap bootstrap() throws Exception {
        SessionAccess.Context context=session.read(storeId); return api.pusherBootstrap(context.store());
    }
    @Override public String authorize(PusherBootstrap bootstrap, String socketId, String channel)
            throws Exception {
        // A channel is refused unless the bootstrap lists it. The caller then has to fetch a new
        // bootstrap by reconnecting before it can authorize that channel.
        if (!bootstrap.channels().contains(channel))
            throw new IOException("The live-update room changed. Reconnect it.");
        SessionAccess.Context context=session.read(storeId);
        return api.pusherAuthorize(context.store(), bootstrap.authorizationEndpoint(), socketId, channel);
    }
    @Override public OrderRecord order(String orderId) throws Exception {
        return sales.readDetail(orderId).order();
    }
}
