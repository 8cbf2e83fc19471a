package app.model;

/**
 * Defaults describe a disabled, non-debug app at version 1, "1.0.0".
 */
public class AppConfig {

    public String name; //应用名称

    public int versionCode = 1; //版本号
    public String versionName = "1.0.0"; //版本名称

    public boolean enabled = false; //是否启用
    public boolean debug = false; //是否是调试模式

}
