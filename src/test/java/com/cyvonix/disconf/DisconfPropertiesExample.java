/*
 * Builds DisconfProperties from a StandardEnvironment, then prints the values it bound next to the
 * fields of the DisClientConfig and DisClientSysConfig singletons, so the two can be compared side
 * by side. The constructor call is the only step before the prints, so whatever the singletons
 * show is their state once that constructor has run.
 */
package com.cyvonix.disconf;

import com.baidu.disconf.client.config.DisClientConfig;
import com.baidu.disconf.client.config.DisClientSysConfig;

import org.springframework.core.env.StandardEnvironment;

/**
 * Example: does what a Spring application does for the library. Run it with -Dspring.disconf.*
 * keys (see README.md); it prints what DisconfProperties read and what it wrote into the disconf
 * client.
 */
public class DisconfPropertiesExample {

    public static void main(String[] args) {
        // StandardEnvironment already includes JVM system properties, so -D keys reach the
        // constructor with no extra property source added.
        DisconfProperties p = new DisconfProperties(new StandardEnvironment());

        System.out.println("DisconfProperties:");
        System.out.println("  scanPackage = " + p.getScanPackage());
        System.out.println("  reloadFiles = " + p.getReloadFiles());
        System.out.println("  maintype = " + p.getMaintype());
        System.out.println("  env = " + p.getEnv());
        System.out.println("  app = " + p.getApp());
        System.out.println("  version = " + p.getVersion());
        System.out.println("  debug = " + p.isDebug());
        System.out.println("  ignore = " + p.getIgnore());
        System.out.println("  confServerHost = " + p.getConfServerHost());
        System.out.println("  enableRemoteConf = " + p.isEnableRemoteConf());
        System.out.println("  confServerUrlRetryTimes = " + p.getConfServerUrlRetryTimes());
        System.out.println("  confServerUrlRetrySleepSeconds = " + p.getConfServerUrlRetrySleepSeconds());
        System.out.println("  userDefineDownloadDir = " + p.getUserDefineDownloadDir());
        System.out.println("  enableLocalDownloadDirInClassPath = " + p.isEnableLocalDownloadDirInClassPath());

        // The same JVM-wide instance that DisconfProperties wrote into; isLoaded is printed first
        // because the fields below are printed whether or not the client was marked loaded.
        DisClientConfig client = DisClientConfig.getInstance();
        System.out.println("DisClientConfig (isLoaded = " + client.isLoaded() + "):");
        // Field names differ from the getter names above, e.g. maintype lands in MAIN_TYPE, ignore
        // in IGNORE_DISCONF_LIST and enableRemoteConf in ENABLE_DISCONF, so lines are paired by
        // meaning, not by name.
        System.out.println("  MAIN_TYPE = " + client.MAIN_TYPE);
        System.out.println("  ENV = " + client.ENV);
        System.out.println("  APP = " + client.APP);
        System.out.println("  VERSION = " + client.VERSION);
        System.out.println("  DEBUG = " + client.DEBUG);
        System.out.println("  IGNORE_DISCONF_LIST = " + client.IGNORE_DISCONF_LIST);
        System.out.println("  CONF_SERVER_HOST = " + client.CONF_SERVER_HOST);
        System.out.println("  ENABLE_DISCONF = " + client.ENABLE_DISCONF);
        System.out.println("  CONF_SERVER_URL_RETRY_TIMES = " + client.CONF_SERVER_URL_RETRY_TIMES);
        System.out.println("  confServerUrlRetrySleepSeconds = " + client.confServerUrlRetrySleepSeconds);
        System.out.println("  userDefineDownloadDir = " + client.userDefineDownloadDir);
        System.out.println("  enableLocalDownloadDirInClassPath = " + client.enableLocalDownloadDirInClassPath);

        // Only the two system-config fields are shown; LOCAL_DOWNLOAD_DIR is the one expected to
        // follow userDefineDownloadDir.
        DisClientSysConfig sys = DisClientSysConfig.getInstance();
        System.out.println("DisClientSysConfig:");
        System.out.println("  CONF_SERVER_STORE_ACTION = " + sys.CONF_SERVER_STORE_ACTION);
        System.out.println("  LOCAL_DOWNLOAD_DIR = " + sys.LOCAL_DOWNLOAD_DIR);
    }
}
