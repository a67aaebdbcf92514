package com.classic.phone.ringtones;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
