package com.velmelor.familytrackingowner;

public final class R {
  private R() {}

  public static final class drawable {
    public static int app_logo = 2131165263;
    public static int ic_communication = 2131165299;
    public static int ic_travel_arrow = 2131165300;
    public static int ic_travel_back = 2131165301;
    public static int ic_travel_compass = 2131165302;
    public static int ic_travel_download = 2131165303;
    public static int ic_travel_folder = 2131165304;
    public static int ic_travel_headset = 2131165305;
    public static int ic_travel_history = 2131165306;
    public static int ic_travel_location = 2131165307;
    public static int ic_travel_people = 2131165308;
    public static int ic_travel_play = 2131165309;
    public static int ic_travel_settings = 2131165310;
    public static int ic_travel_sos = 2131165311;
    public static int ic_travel_stop = 2131165312;
    public static int ic_travel_sync = 2131165313;

    private drawable() {}
  }

  public static final class id {
    public static int ft_three_styled = 2131230817;

    private id() {}
  }

  public static final class string {
    public static int app_name = 2131558428;
    public static int gcm_defaultSenderId = 2131558455;
    public static int google_api_key = 2131558456;
    public static int google_app_id = 2131558457;
    public static int google_crash_reporting_api_key = 2131558458;
    public static int google_storage_bucket = 2131558459;
    public static int project_id = 2131558467;

    private string() {}
  }

  public static final class style {
    public static int Theme_FTO = 2131624202;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131755008;
    public static int file_paths = 2131755009;

    private xml() {}
  }
}
