package com.quarizo.draw.kids;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
