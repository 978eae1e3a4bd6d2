package com.alnomex.desktop;

import com.alnomex.desktop.features.sales.model.OrderRecord;

/** What live updates need from the signed-in cloud session of one store. */
interface CloudMessagingApi {
    String storeId();

    String actorId();

    /** Reads the realtime connection details for the store. */
    PusherBootstrap bootstrap() throws Exception;

    /** Returns the signed subscription for one channel of the given bootstrap. */
    String authorize(PusherBootstrap bootstrap, String socketId, String channel) throws Exception;

    OrderRecord order(String orderId) throws Exception;
}
