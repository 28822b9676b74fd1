/*
 * Holds an app's connection settings (app key and server addresses) and its Xiaomi and HMS push
 * options. Values are gathered on the nested Builder and copied into a new EABConfig by build().
 * EABConfig has only getters, so a built instance does not change. Any value never set stays null,
 * and hmsPush stays false.
 */
package cn.rongcloud.rce.lib.config;

public class EABConfig {
    /**
     * Collects settings through chained setters that return this; nothing is checked until build()
     * copies them.
     */
    public static class Builder {
        private boolean hmsPush;

        private String appKey;
        private String appServer;
        private String mediaServer;
        private String naviServer;

        private String miAppkey;
        private String miAppId;

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setAppServer(String appServer) {
            this.appServer = appServer;
            return this;
        }

        public Builder setMediaServer(String server) {
            this.mediaServer = server;
            return this;
        }

        public Builder setNaviServer(String server) {
            this.naviServer = server;
            return this;
        }

        /**
         * Takes the app id first and the key second, which is the reverse of the field order
         * below, so callers must pass arguments in this order.
         */
        public Builder setMiPush(String appId, String appKey) {
            this.miAppkey = appKey;
            this.miAppId = appId;

            return this;
        }
        public Builder enableHMS(boolean enable) {
            this.hmsPush = enable;

            return this;
        }

        /**
         * Each call copies the current values into a fresh object, so setter calls made afterwards
         * do not change configs already built.
         */
        public EABConfig build() {
            EABConfig config = new EABConfig();
            config.appKey = appKey;
            config.appServer = appServer;
            config.mediaServer = mediaServer;
            config.naviServer = naviServer;
            config.miAppId = miAppId;
            config.miAppkey = miAppkey;
            config.hmsPush = hmsPush;

            return config;
        }
    }

    private String appKey;
    private String appServer;
    private String mediaServer;
    private String naviServer;
    private String miAppkey;
    private String miAppId;
    private boolean hmsPush;

    public String getAppKey() {
        return appKey;
    }

    public String getAppServer() {
        return appServer;
    }

    public String getMediaServer() {
        return mediaServer;
    }

    public String getNaviServer() {
        return naviServer;
    }

    public String getMiAppkey() {
        return miAppkey;
    }

    public String getMiAppId() {
        return miAppId;
    }

    public boolean isHmsPush() {
        return hmsPush;
    }

}
