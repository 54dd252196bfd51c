package io.dcloud.feature.oauth.google;

public final class R 
{
    private R() {}

    public static final class string 
    {
        private string() {}
        public static int dcloud_feature_oauth_google_plugin_description = 0x7f110109;
    }
}
