package com.drametia.taxibu.passenger;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
