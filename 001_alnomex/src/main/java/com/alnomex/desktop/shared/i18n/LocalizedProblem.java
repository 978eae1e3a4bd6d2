package com.alnomex.desktop.shared.i18n;

import java.util.Objects;

/** A failure that carries localized UI text. */
public interface LocalizedProblem {
  UiText uiText();

  /** Returns the carried text, or the exception message (empty if none) for ordinary exceptions. */
  static UiText text(Throwable failure) {
    // A null failure or a null message gives an empty literal, never null.
    return failure instanceof LocalizedProblem problem
        ? problem.uiText()
        : UiText.literal(Objects.requireNonNullElse(failure == null ? null : failure.getMessage(), ""));
  }
}
