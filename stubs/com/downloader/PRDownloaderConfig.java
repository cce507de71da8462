/*
 * Stand-in for the PRDownloader library's PRDownloaderConfig: only the builder calls the app makes.
 */
package com.downloader;

public class PRDownloaderConfig {

    boolean databaseEnabled;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final PRDownloaderConfig config = new PRDownloaderConfig();

        public Builder setDatabaseEnabled(boolean databaseEnabled) {
            config.databaseEnabled = databaseEnabled;
            return this;
        }

        public PRDownloaderConfig build() {
            return config;
        }
    }
}
