package com.alnomex.server;

import com.alnomex.server.database.ManagedMySql;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.util.List;

/** The host's database settings, saved in its folder, and the opening of its managed MySQL. */
final class HostDatabase {
    static final String FILE = "database.json";

    private HostDatabase() {}

    record Configuration(String engine, int port) {
        Configuration {
            if (!"MYSQL".equals(engine) || port < 1024 || port > 65_535)
                throw new IllegalArgumentException("The host database settings are invalid.");
        }
    }

    static Configuration load(Path root) throws IOException {
        return HostInstallation.JSON.readValue(HostInstallation.read(root.resolve(FILE), 4096), Configuration.class);
    }

    static void save(Path root, Configuration configuration) throws IOException {
        HostInstallation.writeNew(root.resolve(FILE), HostInstallation.JSON.writeValueAsBytes(configuration));
    }

    /**
     * The MySQL files live in root/mysql and get the same access entries as the host folder where
     * the file system keeps ACLs. automaticPort lets MySQL move to a free port when the saved one
     * is taken.
     */
    static StoreDatabase open(Path root, char[] secret, boolean create, Path mysql, boolean automaticPort)
            throws Exception {
        Path directory = root.toAbsolutePath().normalize();
        AclFileAttributeView acl = Files.getFileAttributeView(directory, AclFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS);
        List<AclEntry> access = acl == null ? List.of() : acl.getAcl();
        return new StoreDatabase(directory, secret, create, new ManagedMySql.Configuration(
                mysql, directory.resolve("mysql"), load(directory).port(), access, automaticPort));
    }
}
