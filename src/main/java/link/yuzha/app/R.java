package link.yuzha.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int app_assets_logo=2131165269;

    public static int button_gray=2131165281;

    public static int button_green=2131165282;

    public static int node_modules_perttu_reactnativecountrypickermodal_lib_assets_images_close=2131165349;

    public static int node_modules_perttu_reactnativecountrypickermodal_lib_assets_images_closeios=2131165350;

    public static int node_modules_reactnativepaper_lib_module_assets_backchevron=2131165351;

    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_backicon=2131165352;

    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_backiconmask=2131165353;

    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_clearicon=2131165354;

    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_closeicon=2131165355;

    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_searchicon=2131165356;

    public static int rn_edit_text_material=2131165375;

    public static int splash_background=2131165378;
  }

  public static final class id {
    private id() {}

    public static int agree_button=2131230800;

    public static int disagree_button=2131230885;

    public static int privacy_hint=2131231070;

    public static int privacy_title=2131231071;

    public static int privacy_webview=2131231072;

    public static int splash_image=2131231133;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=2131296308;
  }

  public static final class layout {
    private layout() {}

    public static int activity_privacy=2131427356;

    public static int activity_splash=2131427357;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=2131492864;

    public static int ic_launcher_round=2131492865;
  }

  public static final class string {
    private string() {}

    public static int API_URL=2131623936;

    public static int APP_NAME=2131623937;

    public static int BUNDLE_ID=2131623938;

    public static int NODE_ENV=2131623939;

    public static int WEBSOCKET_URL=2131623940;

    public static int app_name=2131623971;

    public static int build_config_package=2131623975;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=2131689482;

    public static int PrivacyDialogTheme=2131689788;

    public static int SplashTheme=2131689858;
  }
}
