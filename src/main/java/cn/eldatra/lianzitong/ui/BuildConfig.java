package cn.eldatra.lianzitong.ui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.eldatra.lianzitong";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product_xiaofulianzi";
  public static final int VERSION_CODE = 240;
  public static final String VERSION_NAME = "V2.4.0";
  public static final String AppName = "XiaoFuLianZi";
  public static final String Channel = "fuhaoshu";
}
