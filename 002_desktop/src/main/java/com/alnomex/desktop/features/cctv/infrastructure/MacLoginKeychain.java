/*
 * Stores, reads, lists and removes generic-password items in the user's login keychain by calling
 * Security.framework functions by name through JNA. Each public operation validates the service
 * and account names, then opens an Interaction and a Query. The Interaction takes a process-wide
 * lock and turns keychain user interaction off until it closes. The Query is a CoreFoundation
 * dictionary scoped to the login keychain, and it refuses to run when that keychain is locked.
 * CoreFoundation objects this code creates are wrapped in Owned and released by
 * try-with-resources, and every non-zero status becomes a Failure through check.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.platform.mac.CoreFoundation;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/** Security.framework adapter for the user's unlocked login keychain. */
final class MacLoginKeychain implements MacCameraKeychain.Backend {
    private static final int NOT_FOUND = -25300;
    private static final int DUPLICATE = -25299;
    private static final String PREFIX = "com.alnomex.desktop.cctv.";
    /**
     * The interaction-allowed setting is process-wide, so one lock around each Interaction stops
     * overlapping operations from restoring each other's saved value.
     */
    private static final ReentrantLock INTERACTION = new ReentrantLock();

    static final class Failure extends MacCameraKeychain.SafeFailure {
        Failure(String message) { super(message); }
    }

    /**
     * Works as update-or-insert and accepts values of 1 to 65,536 bytes. It tries an update first
     * and adds the item only when none exists. If the add reports a duplicate because the item
     * appeared in between, it updates again.
     */
    @Override public void put(String service, String account, byte[] value) throws IOException {
        require(service, account);
        if (value == null || value.length < 1 || value.length > 65_536) {
            throw new IOException("Camera sign-in data is invalid");
        }
        try (Interaction ignored = new Interaction();
                Query query = new Query(service, account);
                Owned data = data(value);
                Query change = new Query()) {
            change.set("kSecValueData", data.ref);
            int status = call("SecItemUpdate", query.dictionary, change.dictionary);
            if (status == NOT_FOUND) {
                query.set("kSecValueData", data.ref);
                // The label reference is released straight after set because a dictionary built
                // with the CFType callbacks retains its values.
                try (Owned label = text("Shelfwatch camera connection")) {
                    query.set("kSecAttrLabel", label.ref);
                }
                status = call("SecItemAdd", query.dictionary, null);
                if (status == DUPLICATE) {
                    // A fresh query is used because the first one now also carries the value data
                    // and label.
                    try (Query retry = new Query(service, account)) {
                        status = call("SecItemUpdate", retry.dictionary, change.dictionary);
                    }
                }
            }
            // Covers the first update, the add, or the retried update, whichever status came last.
            check(status);
        }
    }

    /**
     * Missing items give an empty Optional. Any result must be CFData of 1 to 65,536 bytes,
     * matching the bounds put accepts.
     */
    @Override public Optional<byte[]> get(String service, String account) throws IOException {
        require(service, account);
        try (Interaction ignored = new Interaction(); Query query = new Query(service, account)) {
            query.set("kSecReturnData", constant(Api.CORE, "kCFBooleanTrue"));
            query.set("kSecMatchLimit", constant("kSecMatchLimitOne"));
            PointerByReference output = new PointerByReference();
            int status = call("SecItemCopyMatching", query.dictionary, output);
            // The result is wrapped before the status is checked, so it is released on every path,
            // including errors.
            try (Owned result = new Owned(output.getValue())) {
                if (status == NOT_FOUND) return Optional.empty();
                check(status);
                if (result.ref == null || !result.ref.isTypeID(CoreFoundation.DATA_TYPE_ID)) throw invalid();
                CoreFoundation.CFDataRef bytes = new CoreFoundation.CFDataRef(result.ref.getPointer());
                int size = bytes.getLength();
                if (size < 1 || size > 65_536) throw invalid();
                // The bytes are copied into a Java array before the CFData is released.
                return Optional.of(bytes.getBytePtr().getByteArray(0, size));
            }
        }
    }

    @Override public List<String> accounts(String service) throws IOException {
        // "list" is only a placeholder that passes the account pattern, so this call checks just
        // the service name.
        require(service, "list");
        try (Interaction ignored = new Interaction(); Query query = new Query(service, null)) {
            query.set("kSecReturnAttributes", constant(Api.CORE, "kCFBooleanTrue"));
            query.set("kSecMatchLimit", constant("kSecMatchLimitAll"));
            PointerByReference output = new PointerByReference();
            int status = call("SecItemCopyMatching", query.dictionary, output);
            try (Owned result = new Owned(output.getValue())) {
                if (status == NOT_FOUND) return List.of();
                check(status);
                if (result.ref == null || !result.ref.isTypeID(CoreFoundation.ARRAY_TYPE_ID)) throw invalid();
                CoreFoundation.CFArrayRef array = new CoreFoundation.CFArrayRef(result.ref.getPointer());
                int size = array.getCount();
                // More than 256 items fails the whole listing rather than returning part of it.
                if (size < 0 || size > 256) throw new IOException(
                        "There are too many saved camera connections to read safely");
                List<String> accounts = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    // Values taken from the array and item dictionaries are not owned here, so
                    // only the top-level result is released.
                    CoreFoundation.CFTypeRef item = new CoreFoundation.CFTypeRef(array.getValueAtIndex(i));
                    if (!item.isTypeID(CoreFoundation.DICTIONARY_TYPE_ID)) throw invalid();
                    Pointer account = Api.CF.CFDictionaryGetValue(new CoreFoundation.CFDictionaryRef(item.getPointer()),
                            constant("kSecAttrAccount"));
                    if (account == null || !new CoreFoundation.CFTypeRef(account).isTypeID(CoreFoundation.STRING_TYPE_ID)) {
                        throw invalid();
                    }
                    String name = new CoreFoundation.CFStringRef(account).stringValue();
                    // Each stored account name is checked again, so any name outside the allowed
                    // pattern fails the whole listing.
                    require(service, name);
                    accounts.add(name);
                }
                return List.copyOf(accounts);
            }
        }
    }

    @Override public void remove(String service, String account) throws IOException {
        require(service, account);
        try (Interaction ignored = new Interaction(); Query query = new Query(service, account)) {
            int status = call("SecItemDelete", query.dictionary);
            // A missing item counts as success, so removing twice is harmless.
            if (status != NOT_FOUND) check(status);
        }
    }

    /**
     * Loads the two system frameworks by absolute path when Api is first used.
     */
    private static final class Api {
        static final CoreFoundation CF = CoreFoundation.INSTANCE;
        static final NativeLibrary CORE = NativeLibrary.getInstance(
                "/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation");
        static final NativeLibrary SECURITY = NativeLibrary.getInstance(
                "/System/Library/Frameworks/Security.framework/Security");
    }

    private static final class Interaction implements AutoCloseable {
        final byte previous;

        /**
         * Rejects non-macOS systems before locking, saves the current interaction setting, then
         * disables interaction. Any failure after locking unlocks again, because close never runs
         * for an object whose constructor threw.
         */
        Interaction() throws IOException {
            if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")) {
                throw new Failure("Camera Keychain storage requires macOS");
            }
            INTERACTION.lock();
            try {
                ByteByReference value = new ByteByReference();
                check(call("SecKeychainGetUserInteractionAllowed", value));
                previous = value.getValue();
                check(call("SecKeychainSetUserInteractionAllowed", (byte) 0));
            } catch (IOException | RuntimeException | LinkageError error) {
                INTERACTION.unlock();
                throw error;
            }
        }

        /**
         * Puts back the saved setting and always unlocks, even when the restore call fails.
         */
        @Override public void close() throws IOException {
            try {
                check(call("SecKeychainSetUserInteractionAllowed", previous));
            } finally {
                INTERACTION.unlock();
            }
        }
    }

    private static final class Query implements AutoCloseable {
        final CoreFoundation.CFMutableDictionaryRef dictionary;
        Owned keychain;

        /**
         * The no-argument form gives an empty dictionary, which put uses as the set of changes.
         */
        Query() throws IOException {
            if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")) {
                throw new IOException("Camera Keychain storage requires macOS");
            }
            dictionary = Api.CF.CFDictionaryCreateMutable(null, new CoreFoundation.CFIndex(0),
                    Api.CORE.getGlobalVariableAddress("kCFTypeDictionaryKeyCallBacks"),
                    Api.CORE.getGlobalVariableAddress("kCFTypeDictionaryValueCallBacks"));
            if (dictionary == null) throw invalid();
        }

        Query(String service, String account) throws IOException {
            this();
            try {
                PointerByReference opened = new PointerByReference();
                // Opens ~/Library/Keychains/login.keychain-db; the reference is wrapped before the
                // status is checked, so close releases it if the check fails.
                int status = call("SecKeychainOpen", Path.of(System.getProperty("user.home"),
                        "Library", "Keychains", "login.keychain-db").toString(), opened);
                keychain = new Owned(opened.getValue());
                check(status);
                if (keychain.ref == null) throw invalid();
                IntByReference state = new IntByReference();
                check(call("SecKeychainGetStatus", keychain.ref, state));
                // Bit 0 of the keychain status must be set; when it is clear, the keychain is
                // reported as locked.
                if ((state.getValue() & 1) == 0) {
                    throw new Failure("Your login keychain is locked. Unlock it in Keychain Access, "
                            + "then retry the camera sign-in.");
                }
                set("kSecClass", constant("kSecClassGenericPassword"));
                set("kSecUseKeychain", keychain.ref);
                // Builds a one-element CFArray holding the keychain reference as the search list,
                // and releases the array once the dictionary holds it.
                try (Memory address = new Memory(Native.POINTER_SIZE)) {
                    address.setPointer(0, keychain.ref.getPointer());
                    try (Owned list = new Owned(Api.CF.CFArrayCreate(null, address,
                            new CoreFoundation.CFIndex(1),
                            Api.CORE.getGlobalVariableAddress("kCFTypeArrayCallBacks")).getPointer())) {
                        set("kSecMatchSearchList", list.ref);
                    }
                }
                set("kSecUseAuthenticationUI", constant("kSecUseAuthenticationUIFail"));
                try (Owned name = text(service)) { set("kSecAttrService", name.ref); }
                // A null account, as accounts passes, leaves the account unmatched so all items of
                // the service are found.
                if (account != null) {
                    try (Owned name = text(account)) { set("kSecAttrAccount", name.ref); }
                }
            } catch (IOException | RuntimeException error) {
                // Releases the dictionary and any opened keychain, since the caller's
                // try-with-resources never receives this object.
                close();
                throw error;
            }
        }

        void set(String key, CoreFoundation.CFTypeRef value) {
            dictionary.setValue(constant(key), value);
        }

        @Override public void close() {
            dictionary.release();
            if (keychain != null) keychain.close();
        }
    }

    /**
     * Holds one CoreFoundation reference, or null, and releases it when closed.
     */
    private static final class Owned implements AutoCloseable {
        final CoreFoundation.CFTypeRef ref;

        Owned(Pointer pointer) {
            ref = pointer == null ? null : new CoreFoundation.CFTypeRef(pointer);
        }

        @Override public void close() {
            if (ref != null) ref.release();
        }
    }

    private static Owned text(String value) {
        return new Owned(CoreFoundation.CFStringRef.createCFString(value).getPointer());
    }

    /**
     * The bytes are copied into native memory for CFDataCreate, and the native buffer is zeroed
     * afterwards; the caller's Java array is left as is.
     */
    private static Owned data(byte[] bytes) {
        try (Memory memory = new Memory(bytes.length)) {
            memory.write(0, bytes, 0, bytes.length);
            try {
                return new Owned(Api.CF.CFDataCreate(null, memory,
                        new CoreFoundation.CFIndex(bytes.length)).getPointer());
            } finally {
                memory.clear();
            }
        }
    }

    private static CoreFoundation.CFTypeRef constant(String name) {
        return constant(Api.SECURITY, name);
    }

    /**
     * Security and CoreFoundation export these constants as global pointer variables, so the
     * pointer stored at the symbol's address is read.
     */
    private static CoreFoundation.CFTypeRef constant(NativeLibrary library, String name) {
        return new CoreFoundation.CFTypeRef(library.getGlobalVariableAddress(name).getPointer(0));
    }

    /**
     * Looks up the function by name on each call and returns its integer status.
     */
    private static int call(String function, Object... args) {
        return Api.SECURITY.getFunction(function).invokeInt(args);
    }

    /**
     * The service must be the prefix, 64 hex characters, a dot, 64 more hex characters, then
     * ".credentials" or ".connections". The account must be 1 to 160 letters, digits, dots,
     * underscores or hyphens.
     */
    private static void require(String service, String account) throws IOException {
        if (service == null || !service.matches(Pattern.quote(PREFIX)
                + "[a-f0-9]{64}\\.[a-f0-9]{64}\\.(credentials|connections)")
                || account == null || !account.matches("[A-Za-z0-9._-]{1,160}")) {
            throw invalid();
        }
    }

    private static IOException invalid() {
        return new IOException("Saved camera sign-in data is invalid");
    }

    /**
     * Zero means success, three specific statuses give the access-not-allowed message, and every
     * other status gives the general read-or-save message.
     */
    private static void check(int status) throws IOException {
        if (status == 0) return;
        if (status == -25308 || status == -25293 || status == -128) {
            throw new Failure("Keychain access was not allowed. Open Keychain Access, "
                    + "unlock your login keychain if needed, and allow Shelfwatch Desktop "
                    + "to access its camera sign-in item. Then return here and retry.");
        }
        throw new Failure("The camera sign-in could not be read or saved in Keychain. "
                + "Check your login keychain in Keychain Access, then retry.");
    }
}
