package at.selteria.icm5;

/**
 * Build constants (written by hand, there is no Gradle build). This is the MR build: its default
 * server setting is "mrt" (Globals.defaultServerSetting). The device check (MCP) is in force.
 */
public final class BuildConfig {
    public static final boolean IS_MR = true;
    public static final boolean USE_MCP = true;
}
