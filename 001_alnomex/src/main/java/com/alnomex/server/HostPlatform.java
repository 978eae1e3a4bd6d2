package com.alnomex.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

/**
 * What an installed host needs from its operating system: folders, service control, secret
 * protection, TLS certificates and the bundled runtime. Windows and macOS implement it.
 */
interface HostPlatform {
    /** The loopback port of the installed Windows service. */
    int SERVICE_PORT = 17848;

    Path helper();
    void assertAdmin() throws Exception;
    void installService(Path root, String service) throws Exception;
    void startService(String service) throws Exception;
    boolean running(String service) throws Exception;
    void prepareRoot(Path root, String account) throws Exception;
    void assertRoot(Path root, String account) throws Exception;
    byte[] protect(byte[] value) throws Exception;
    byte[] unprotect(byte[] value) throws Exception;
    byte[] certificate(UUID id, char[] password) throws Exception;
    byte[] lanCertificate(UUID id, String lanAddress, char[] password) throws Exception;
    void stageAssets(Path root, Path runtimeSource, Path jarSource) throws Exception;
    void ensureMySqlDependencies(Path mysql) throws Exception;
    Path runtimeJava(Path root);
    Path serverJar(Path root);
    Path mysqlExecutable(Path root);
    Path mysqlDumpExecutable(Path root);
    Path mysqlClientExecutable(Path root);
    Path secretsFile(Path root);

    default int initialPort() throws IOException { return SERVICE_PORT; }

    /** The MySQL folder is the one holding bin/mysqld. */
    default void prepareDependencies(Path root) throws Exception {
        ensureMySqlDependencies(mysqlExecutable(root).getParent().getParent());
    }

    default StoreDatabase openDatabase(Path root, char[] secret, boolean create) throws Exception {
        return HostDatabase.open(root, secret, create, mysqlExecutable(root).getParent().getParent(), false);
    }
}
