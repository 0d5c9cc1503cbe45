package com.telravo.halp;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
