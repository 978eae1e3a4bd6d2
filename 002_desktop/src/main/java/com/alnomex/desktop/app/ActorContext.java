package com.alnomex.desktop.app;

/** Identity of the acting user. */
public record ActorContext(String id, String displayName) {}
