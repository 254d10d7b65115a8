package cn.eldatra.lianzitong.word;

/**
 * DO NOT EDIT.
 */
public final class BuildConfig {

  public static final String APPLICATION_ID = "cn.eldatra.lianzitong";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product_xiaofulianzi";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "V1.9";
  public static final boolean DEBUG = false;

  public static final String Channel = "fuhaoshu";
  public static final String AppName = "XiaoFuLianZi";
}
