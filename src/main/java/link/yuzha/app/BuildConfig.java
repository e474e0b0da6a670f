package link.yuzha.app;

public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "link.yuzha.app";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "prod";

  public static final int VERSION_CODE = 23;

  public static final String VERSION_NAME = "1.1.8";

  public static final String API_URL = "https://api.app.example";

  public static final String NODE_ENV = "prod";

  public static final String APP_NAME = "YuzhaLink";

  public static final String BUNDLE_ID = "link.yuzha.app";

  public static final boolean IS_HERMES_ENABLED = true;

  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;

  public static final String WEBSOCKET_URL = "wss://ws.app.example/ws";
}
