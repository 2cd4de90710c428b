package com.renvonia.monitor;

public final class R {

  private R() {
  }

  public static final class color {

    private color() {
    }

    public static int ic_launcher_background = 2130968591;
  }

  public static final class drawable {

    private drawable() {
    }

    public static int alert_harsh_driving = 2131099649;

    public static int alert_idle = 2131099650;

    public static int alert_ignition_off = 2131099651;

    public static int alert_ignition_on = 2131099652;

    public static int alert_low_battery = 2131099653;

    public static int alert_offline = 2131099654;

    public static int alert_parking = 2131099655;

    public static int alert_power_cut = 2131099656;

    public static int alert_power_restore = 2131099657;

    public static int alert_speed = 2131099658;

    public static int alert_trip_start = 2131099659;

    public static int ic_launcher_fg = 2131099687;

    public static int ic_stat_alert = 2131099688;

    public static int lion_gps_logo = 2131099689;

    public static int lion_logo = 2131099690;

    public static int splash_logo = 2131099723;
  }

  public static final class font {

    private font() {
    }

    public static int nunito_sans_black = 2131165184;

    public static int nunito_sans_bold = 2131165185;

    public static int nunito_sans_extrabold = 2131165186;

    public static int nunito_sans_regular = 2131165187;

    public static int nunito_sans_semibold = 2131165188;
  }

  public static final class mipmap {

    private mipmap() {
    }

    public static int ic_launcher = 2131427328;
  }

  public static final class string {

    private string() {
    }

    public static int app_name = 2131558403;

    public static int gcm_defaultSenderId = 2131558435;

    public static int google_api_key = 2131558436;

    public static int google_app_id = 2131558437;

    public static int google_crash_reporting_api_key = 2131558438;

    public static int google_storage_bucket = 2131558439;

    public static int project_id = 2131558517;
  }

  public static final class style {

    private style() {
    }

    public static int Theme_LionGPS = 2131623945;
  }

  public static final class xml {

    private xml() {
    }

    public static int file_paths = 2131755008;

    public static int network_security_config = 2131755009;

    public static int reglas_respaldo = 2131755010;
  }
}
