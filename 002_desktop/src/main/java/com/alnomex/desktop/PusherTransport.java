/*
 * A Factory opens a live-update connection from bootstrap data, an Authorizer answering each
 * socket and channel pair, an Events callback per channel message and a status listener. close
 * overrides AutoCloseable without a checked exception.
 */
package com.alnomex.desktop;

import java.util.function.Consumer;

interface PusherTransport extends AutoCloseable {
  @Override
  void close();

  enum Status {
    CONNECTING,
    CONNECTED,
    SUBSCRIBED,
    DISCONNECTED,
    AUTHENTICATION_FAILED,
    ERROR
  }

  @FunctionalInterface
  interface Authorizer {
    String authorize(String socketId, String channelName) throws Exception;
  }

  @FunctionalInterface
  interface Events {
    void received(String channelName, String data);
  }

  @FunctionalInterface
  interface Factory {
    PusherTransport open(
      PusherBootstrap bootstrap,
      Authorizer authorizer,
      Events events,
      Consumer<Status> statusListener
    );
  }
}
