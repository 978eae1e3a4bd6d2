package com.alnomex.desktop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the packaged helper with macOS administrator rights, after the user approves the system
 * prompt, and checks that a helper carries the publisher's code signature.
 */
final class MacAdministrator {
    /** The signing requirement: an Apple-issued Developer ID certificate of the publisher's team. */
    private static final String REQUIREMENT =
            "=anchor apple generic and certificate leaf[subject.OU] = \"TEAM_ID_PLACEHOLDER\"";

    private MacAdministrator() {}

    /** A helper is trusted when it is a regular file whose signature meets the requirement. */
    static boolean trusted(Path helper) {
        if (!Files.isRegularFile(helper, LinkOption.NOFOLLOW_LINKS)) return false;
        try {
            return exit(30, "/usr/bin/codesign", "--verify", "--strict", "-R" + REQUIREMENT, helper.toString()) == 0;
        } catch (IOException unavailable) {
            return false;
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * The arguments reach the shell as AppleScript's quoted forms, so none of them is read as shell
     * syntax. A declined prompt, a timeout or a non-zero exit throws.
     */
    static void run(Path helper, int seconds, String... arguments) throws Exception {
        if (!trusted(helper)) throw new IOException("The Workstation helper could not be verified.");
        List<String> command = new ArrayList<>(List.of("/usr/bin/osascript",
                "-e", "on run argv",
                "-e", "set command to \"\"",
                "-e", "repeat with part in argv",
                "-e", "set command to command & quoted form of (part as text) & \" \"",
                "-e", "end repeat",
                "-e", "do shell script command with administrator privileges",
                "-e", "end run",
                helper.toString()));
        command.addAll(List.of(arguments));
        if (exit(seconds, command.toArray(String[]::new)) != 0) {
            throw new IOException("The administrator action was not completed.");
        }
    }

    private static int exit(int seconds, String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : -1;
        } finally {
            if (process.isAlive()) process.destroyForcibly();
        }
    }
}
