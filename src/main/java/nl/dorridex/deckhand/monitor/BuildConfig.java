package nl.dorridex.deckhand.monitor;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "nl.dorridex.deckhand.teams";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "teams";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "2.6";
    public static final String TITLE = "Teams";
    public static final String PAGE = "teams";
    public static final boolean ON_BAR = false;
}
