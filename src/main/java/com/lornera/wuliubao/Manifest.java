package com.lornera.wuliubao;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest { 
  /**
   * Generated from the permissions declared in the app manifest; change the manifest, not this
   * string.
   */
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.lornera.wuliubao.permission.JPUSH_MESSAGE";
  }
}
