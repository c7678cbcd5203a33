// Stand-in for the Appodeal ad SDK's log settings: the levels BannerRotator picks from.
package com.appodeal.ads.utils;

public class Log {
    public enum LogLevel { none, debug }
}
