package com.evdavio.authenticator;

public final class R {
  private R() {}

  public static final class id {
    public static int as_menu = 2130837505;
    public static int as_scan = 2130837506;
    public static int as_codes = 2130837504;

    private id() {}
  }

  public static final class drawable {
    public static int authenticator_logo = 2130771968;
    public static int ic_scan = 2130771971;
    public static int ic_more = 2130771970;
    public static int ic_akyuz = 2130771969;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2130903040;

    private mipmap() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2130968576;

    private xml() {}
  }
}
