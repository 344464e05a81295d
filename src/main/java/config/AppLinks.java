package config;

/**
 * Links that the app opens in the browser: the ICP filing query.
 */
public class AppLinks {
    public static final String url = "https://beian.miit.gov.cn/";
}
