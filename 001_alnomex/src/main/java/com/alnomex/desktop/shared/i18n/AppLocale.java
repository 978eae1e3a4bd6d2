/*
 * Holds the application's display locale, limited to English or French, and notifies registered UI
 * refresh callbacks when it changes. Startup calls initialize, which loads or infers the language
 * preference and decides whether a first-run choice is still pending. Later, select persists a new
 * preference and applies it. The preference, the resolved locale and the pending-choice flag live
 * in one immutable State that is replaced as a whole, and withLocale can override the locale for a
 * single thread. Each change is published on the Swing event thread, which relocalizes the
 * standard dialog labels and then runs the live listeners.
 */
package com.alnomex.desktop.shared.i18n;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Thread-safe process locale with device fallback and UI listener notification on the EDT. */
public final class AppLocale {
  /** An operation run under one selected language. */
  @FunctionalInterface public interface ScopedOperation<T, E extends Exception> {
    T run() throws E;
  }

  /**
   * Kept together in one record so a reader of the volatile field never pairs a preference with a
   * locale from a different change.
   */
  private record State(
      LanguagePreference preference, Locale locale, boolean needsChoice) {}

  /**
   * English applies until initialize runs.
   */
  private static volatile State state =
      new State(LanguagePreference.ENGLISH, Locale.ENGLISH, false);
  /**
   * Per-thread override set only by withLocale; locale() prefers it to the global state.
   */
  private static final ThreadLocal<Locale> SCOPED_LOCALE = new ThreadLocal<>();
  private static LanguagePreferenceRepository repository;
  private static Locale deviceLocale = Locale.ENGLISH;
  /**
   * Because the references are weak, a callback held only here can be garbage-collected and
   * dropped without notice, so the caller must keep its own reference to the Runnable.
   */
  private static final List<WeakReference<Runnable>> listeners = new ArrayList<>();

  private AppLocale() {}

  public static void initialize(Path userDirectory) {
    initialize(userDirectory, false);
  }

  /** Treats any file in the user directory as an existing profile, unless a choice is pending. */
  public static void initialize(Path userDirectory, boolean legacyProfile) {
    // The profile counts as existing when the caller says so, or when the user directory already
    // holds any file and has no pending-choice marker.
    var existing = legacyProfile;
    // A pending marker means the profile was created on a first start that has not chosen yet.
    if (Files.isDirectory(userDirectory)
        && !Files.exists(userDirectory.resolve("language-choice.pending"))) {
      try (Stream<Path> files = Files.list(userDirectory)) {
        existing |= files.findAny().isPresent();
      } catch (IOException failure) {
        // An unreadable directory is treated as an existing profile, which leads to English rather
        // than a first-run choice.
        existing = true;
      }
    }
    // The device language comes from the DISPLAY category of the JVM default locale.
    initialize(userDirectory, Locale.getDefault(Locale.Category.DISPLAY), existing);
  }

  public static synchronized void initialize(
      Path userDirectory, Locale device, boolean existingProfile) {
    // Load the message catalog first.
    Messages.preload();
    repository = new LanguagePreferenceRepository(userDirectory);
    // Any device language other than French is recorded as English.
    deviceLocale = supported(device);
    var saved = repository.exists();
    // Precedence: a saved preference wins; an existing profile without one gets English; only a
    // brand-new profile follows the device language.
    var preference =
        saved
            ? repository.load()
            : existingProfile
                ? LanguagePreference.ENGLISH
                : LanguagePreference.SYSTEM;
    // A brand-new profile writes the pending marker, so a restart before the user chooses is still
    // treated as a first run and not as an existing profile.
    if (!saved && !existingProfile) {
      try {
        Files.createDirectories(userDirectory);
        Files.writeString(
            userDirectory.resolve("language-choice.pending"),
            "1\n",
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING);
      } catch (IOException firstRunMarkerFailure) {
        // The marker is best effort; a failed write is ignored.
      }
    }
    var resolved = resolve(preference);
    // needsChoice is true only in that brand-new case.
    state = new State(preference, resolved, !saved && !existingProfile);
    publish();
  }

  public static Locale locale() {
    var scoped = SCOPED_LOCALE.get();
    return scoped == null ? state.locale() : scoped;
  }

  /** Language code of the current locale. */
  public static String language() {
    return locale().getLanguage();
  }

  public static LanguagePreference preference() {
    return state.preference();
  }

  public static boolean needsChoice() {
    return state.needsChoice();
  }

  public static Locale deviceLocale() {
    return deviceLocale;
  }

  public static Locale supported(Locale device) {
    // Maps any locale to one of the two supported ones: French for any fr variant and English for
    // everything else, null included.
    return device != null && "fr".equals(device.getLanguage()) ? Locale.FRENCH : Locale.ENGLISH;
  }

  /**
   * Runs the operation with the given locale on the current thread. Nested work on the same
   * thread inherits that language; the previous one is restored when the operation exits.
   */
  public static <T, E extends Exception> T withLocale(
      Locale selected, ScopedOperation<T, E> operation) throws E {
    Objects.requireNonNull(operation);
    var previous = SCOPED_LOCALE.get();
    // The selected locale is narrowed to English or French, so a null locale runs the operation in
    // English.
    SCOPED_LOCALE.set(supported(selected));
    try {
      return operation.run();
    } finally {
      // Removing the entry, rather than storing null, clears the thread-local once the outermost
      // scope ends.
      if (previous == null) {
        SCOPED_LOCALE.remove();
      } else {
        SCOPED_LOCALE.set(previous);
      }
    }
  }

  private static Locale resolve(LanguagePreference preference) {
    return preference == LanguagePreference.SYSTEM
        ? deviceLocale
        : preference == LanguagePreference.FRENCH ? Locale.FRENCH : Locale.ENGLISH;
  }

  /** Persists the preference before applying it. */
  public static synchronized void select(LanguagePreference preference) throws IOException {
    Objects.requireNonNull(preference);
    // Saving writes to disk, so the call must come from a background thread. It is synchronized
    // with initialize.
    if (SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("Save language off the EDT");
    }
    if (repository == null) throw new IOException("Language preference has not been initialized");
    // The preference is saved before the state changes, so a failed save throws and leaves the
    // current language untouched.
    repository.save(preference);
    var resolved = resolve(preference);
    // An explicit choice always clears the pending first-run flag.
    state = new State(preference, resolved, false);
    publish();
  }

  static void listen(Runnable refresh) {
    synchronized (listeners) {
      // Cleared references are pruned on each registration so the list does not fill with dead
      // entries.
      listeners.removeIf(reference -> reference.get() == null);
      listeners.add(new WeakReference<>(refresh));
    }
  }

  static void unlisten(Runnable refresh) {
    synchronized (listeners) {
      // Matches callbacks by identity, not equals.
      listeners.removeIf(
          reference -> reference.get() == null || reference.get() == refresh);
    }
  }

  private static void publish() {
    // Deferred to the event thread because UIManager and Swing components belong there, while
    // initialize and select may run on other threads.
    SwingUtilities.invokeLater(
        () -> {
          applyDialogDefaults();
          // Live callbacks are copied under the lock and run outside it, so a callback may itself
          // call listen or unlisten.
          List<Runnable> live = new ArrayList<>();
          synchronized (listeners) {
            listeners.removeIf(reference -> reference.get() == null);
            for (var reference : listeners) {
              var refresh = reference.get();
              if (refresh != null) live.add(refresh);
            }
          }
          for (var refresh : live) {
            // A failing callback is logged, and the remaining callbacks still run.
            try {
              refresh.run();
            } catch (RuntimeException failure) {
              System.getLogger(AppLocale.class.getName())
                  .log(System.Logger.Level.WARNING, "A localized UI binding could not refresh", failure);
            }
          }
        });
  }

  /** Localizes the labels of Swing's standard dialogs and file chooser. */
  public static void applyDialogDefaults() {
    // These UIManager defaults take effect for option panes and file choosers built afterwards.
    // The texts come from Messages under the current locale.
    UIManager.put("OptionPane.okButtonText", Messages.text("shared.i18n.appLocale.ok"));
    UIManager.put(
        "OptionPane.cancelButtonText", Messages.text("shared.i18n.appLocale.cancel"));
    UIManager.put("OptionPane.yesButtonText", Messages.text("shared.i18n.appLocale.yes"));
    UIManager.put("OptionPane.noButtonText", Messages.text("shared.i18n.appLocale.no"));
    UIManager.put("FileChooser.openButtonText", Messages.text("shared.i18n.appLocale.open"));
    UIManager.put("FileChooser.saveButtonText", Messages.text("shared.i18n.appLocale.save"));
    UIManager.put(
        "FileChooser.cancelButtonText", Messages.text("shared.i18n.appLocale.cancel"));
    UIManager.put(
        "FileChooser.lookInLabelText", Messages.text("shared.i18n.appLocale.lookIn"));
    UIManager.put(
        "FileChooser.fileNameLabelText",
        Messages.text("shared.i18n.appLocale.fileName"));
    UIManager.put(
        "FileChooser.filesOfTypeLabelText",
        Messages.text("shared.i18n.appLocale.fileType"));
    UIManager.put("FileChooser.upFolderToolTipText", Messages.text("shared.i18n.appLocale.up"));
    UIManager.put(
        "FileChooser.homeFolderToolTipText", Messages.text("shared.i18n.appLocale.home"));
    UIManager.put(
        "FileChooser.newFolderToolTipText",
        Messages.text("shared.i18n.appLocale.newFolder"));
    UIManager.put(
        "FileChooser.listViewButtonToolTipText", Messages.text("shared.i18n.appLocale.list"));
    UIManager.put(
        "FileChooser.detailsViewButtonToolTipText",
        Messages.text("shared.i18n.appLocale.details"));
    UIManager.put(
        "FileChooser.acceptAllFileFilterText",
        Messages.text("shared.i18n.appLocale.allFiles"));
  }
}
