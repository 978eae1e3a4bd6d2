package com.alnomex.desktop.shared.i18n;

/**
 * code is the stored form of a preference. Changing a code makes existing saved choices fall back
 * to English.
 */
public enum LanguagePreference {
  SYSTEM("system"),
  ENGLISH("en"),
  FRENCH("fr");
  private final String code;

  LanguagePreference(String code) {
    this.code = code;
  }

  public String code() {
    return code;
  }

  static LanguagePreference stored(String code) {
    // A null code matches nothing and gives ENGLISH.
    for (var preference : values())
      if (preference.code.equals(code)) return preference;
    // An unknown stored value falls back to English instead of failing startup.
    return ENGLISH;
  }
}
