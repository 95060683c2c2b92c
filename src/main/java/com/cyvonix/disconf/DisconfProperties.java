/*
 * Builds disconf client settings from a Spring Environment when the object is constructed. Each
 * field marked with DisconfProperty is read from the key "spring.disconf." plus its disconfName,
 * or from the annotation's default when the key is absent. The string is converted into the field
 * and, when fieldName is set, also into the public DisClientConfig field of that name. Before
 * this, the client config singleton's private isLoaded flag is set to true; afterwards
 * DisClientSysConfig is loaded and its local download directory is taken from
 * userDefineDownloadDir. The getters and setters afterwards only read or change this object.
 */
package com.cyvonix.disconf;

import com.baidu.disconf.client.config.DisClientConfig;
import com.baidu.disconf.client.config.DisClientSysConfig;
import com.baidu.disconf.client.support.utils.ClassUtils;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * disconf配置信息
 */
public class DisconfProperties {
    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(DisconfProperties.class);

    /**
     * 配置文件前缀
     */
    private static final String DISCONF_PREFIX = "spring.disconf";

    /**
     * 扫描包名
     */
    @DisconfProperty(disconfName = "scanPackage")
    private String scanPackage;
    /**
     * 需要被reload的文件:如php-fpm.conf,logback.xml
     */
    @DisconfProperty(disconfName = "reloadFiles")
    private String reloadFiles;
    /**
     * 公司名
     */
    @DisconfProperty(fieldName = "MAIN_TYPE", disconfName = "maintype")
    private String maintype;
    /**
     * 环境名
     */
    @DisconfProperty(fieldName = "ENV", disconfName = "env")
    private String env;
    /**
     * 应用名
     */
    @DisconfProperty(fieldName = "APP", disconfName = "app")
    private String app;
    /**
     * 版本
     */
    @DisconfProperty(fieldName = "VERSION", disconfName = "version")
    private String version;
    /**
     * 是否是调试模式
     */
    @DisconfProperty(fieldName = "DEBUG", disconfName = "debug", defaultValue = "false")
    private boolean debug = false;
    /**
     * 忽略的配置
     */
    @DisconfProperty(fieldName = "IGNORE_DISCONF_LIST", disconfName = "ignore")
    private String ignore;
    /**
     * 远程配置ip
     */
    @DisconfProperty(fieldName = "CONF_SERVER_HOST", disconfName = "confServerHost")
    private String confServerHost;
    /**
     * 是否启用远程配置，如果不启用则只单独用本地配置
     */
    @DisconfProperty(fieldName = "ENABLE_DISCONF", disconfName = "enableRemoteConf", defaultValue = "false")
    private boolean enableRemoteConf = false;
    /**
     * DNS解析异常的最大重试次数
     */
    @DisconfProperty(fieldName = "CONF_SERVER_URL_RETRY_TIMES", disconfName = "confServerUrlRetryTimes", defaultValue = "3")
    private int confServerUrlRetryTimes = 3;
    /**
     * DNS解析重试的时间间隔
     */
    @DisconfProperty(fieldName = "confServerUrlRetrySleepSeconds", disconfName = "confServerUrlRetrySleepSeconds", defaultValue = "5")
    private int confServerUrlRetrySleepSeconds = 5;

    // =================
    // Disconf 下载配置
    //
    // 用户自定义下载文件目录
    @DisconfProperty(fieldName = "userDefineDownloadDir", disconfName = "userDefineDownloadDir", defaultValue = "./disconf")
    private String userDefineDownloadDir = "./disconf";
    // 是否开启本地下载在ClassPath的目录功能
    @DisconfProperty(fieldName = "enableLocalDownloadDirInClassPath", disconfName = "enableLocalDownloadDirInClassPath", defaultValue = "true")
    private boolean enableLocalDownloadDirInClassPath = true;

    /**
     * All reading and pushing into the disconf singletons happens here, once; a later setter does
     * not reach DisClientConfig or DisClientSysConfig.
     */
    public DisconfProperties(Environment environment) {
        loadDisClientConfig(environment);
    }

    /**
     * Steps run in a fixed order: flag the client config, copy every annotated value, load the
     * system config, then override the download directory with the value read in step two.
     */
    private void loadDisClientConfig(Environment environment) {
        // 通过反射初始化，跳过DisClientConfig单例
        DisClientConfig disClientConfig = DisClientConfig.getInstance();
        try {
            // If the field cannot be found or written, the error is only logged and the annotated
            // values are still copied into the singleton.
            Field isLoaded = DisClientConfig.class.getDeclaredField("isLoaded");
            isLoaded.setAccessible(true);
            isLoaded.setBoolean(disClientConfig, true);
        } catch (Exception ex) {
            log.error("Invalid config: isLoaded", ex);
        }

        // 补充其他属性
        // Only annotated fields are read, so the static logger and prefix are skipped. An
        // exception for one field is logged and the remaining fields are still set.
        for (Field configField : DisconfProperties.class.getDeclaredFields()) {
            if (configField.isAnnotationPresent(DisconfProperty.class)) {
                DisconfProperty annotation = configField.getAnnotation(DisconfProperty.class);
                try {
                    // For example, confServerHost is looked up under the key
                    // spring.disconf.confServerHost.
                    String name = DISCONF_PREFIX + "." + annotation.disconfName();
                    // A missing key yields defaultValue, so enableRemoteConf becomes false and
                    // confServerUrlRetryTimes becomes 3 when nothing is configured.
                    String value = environment.getProperty(name, annotation.defaultValue());

                    // 设置Disconf配置文件本地属性值（设置强制类型转换后的数据类型）
                    configField.setAccessible(true);
                    // The same string goes to this field and to the client field below. If
                    // conversion throws, control jumps to the catch, so the client field for that
                    // entry is skipped and this field keeps its initializer.
                    ClassUtils.setFieldValeByType(configField, this, value);

                    // 设置DisconfClient配置
                    if (StringUtils.isNotBlank(annotation.fieldName())) {
                        // getField finds only public fields, so a fieldName that is private or
                        // absent in DisClientConfig throws NoSuchFieldException and is logged
                        // below.
                        Field clientField = DisClientConfig.class.getField(annotation.fieldName());
                        clientField.setAccessible(true);
                        ClassUtils.setFieldValeByType(clientField, disClientConfig, value);
                    }
                } catch (Exception ex) {
                    // One bad entry does not stop the loop; the remaining annotated fields are
                    // still processed.
                    log.error(String.format("Invalid config: %s", annotation.fieldName()), ex);
                }
            }
        }

        // 加载本地配置
        final DisClientSysConfig disClientSysConfig = DisClientSysConfig.getInstance();
        try {
            // A load failure is logged and does not abort construction; the download directory is
            // still assigned afterwards.
            disClientSysConfig.loadConfig(null);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }

        // 本地下载路径
        disClientSysConfig.LOCAL_DOWNLOAD_DIR = userDefineDownloadDir;
    }

    /**
     * 扫描包名
     *
     * @return String
     */
    public String getScanPackage() {
        // Returns the value converted at construction, or whatever a setter stored since.
        return scanPackage;
    }

    /**
     * 需要被reload的文件:如php-fpm.conf,logback.xml
     *
     * @return String
     */
    public String getReloadFiles() {
        return reloadFiles;
    }

    /**
     * 公司名
     *
     * @return String
     */
    public String getMaintype() {
        return maintype;
    }

    /**
     * 环境名
     *
     * @return String
     */
    public String getEnv() {
        return env;
    }

    /**
     * 应用名
     *
     * @return String
     */
    public String getApp() {
        return app;
    }

    /**
     * 版本
     *
     * @return String
     */
    public String getVersion() {
        return version;
    }

    /**
     * 是否是调试模式
     *
     * @return boolean
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * 忽略的配置
     *
     * @return String
     */
    public String getIgnore() {
        return ignore;
    }

    /**
     * 远程配置ip
     *
     * @return String
     */
    public String getConfServerHost() {
        return confServerHost;
    }

    /**
     * 是否启用远程配置，如果不启用则只单独用本地配置
     *
     * @return boolean
     */
    public boolean isEnableRemoteConf() {
        // When this is false, only local configuration is meant to be used; the same value was
        // copied into the client field ENABLE_DISCONF.
        return enableRemoteConf;
    }

    /**
     * DNS解析异常的最大重试次数
     *
     * @return int
     */
    public int getConfServerUrlRetryTimes() {
        // Defaults to 3 through both the field initializer and the annotation's defaultValue; the
        // two must be kept equal, or a conversion failure and a missing key give different
        // results.
        return confServerUrlRetryTimes;
    }

    /**
     * DNS解析重试的时间间隔
     *
     * @return int
     */
    public int getConfServerUrlRetrySleepSeconds() {
        return confServerUrlRetrySleepSeconds;
    }

    /**
     * 用户自定义下载文件目录
     *
     * @return String
     */
    public String getUserDefineDownloadDir() {
        // This is the value assigned to DisClientSysConfig.LOCAL_DOWNLOAD_DIR at the end of
        // construction.
        return userDefineDownloadDir;
    }

    /**
     * 是否开启本地下载在ClassPath的目录功能
     *
     * @return boolean
     */
    public boolean isEnableLocalDownloadDirInClassPath() {
        return enableLocalDownloadDirInClassPath;
    }

    /**
     * Setters change only this object; DisClientConfig keeps the values copied during
     * construction.
     */
    public void setScanPackage(final String scanPackage) {
        this.scanPackage = scanPackage;
    }

    public void setReloadFiles(final String reloadFiles) {
        this.reloadFiles = reloadFiles;
    }

    public void setMaintype(final String maintype) {
        this.maintype = maintype;
    }

    public void setEnv(final String env) {
        this.env = env;
    }

    public void setApp(final String app) {
        this.app = app;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    public void setIgnore(final String ignore) {
        this.ignore = ignore;
    }

    public void setConfServerHost(final String confServerHost) {
        this.confServerHost = confServerHost;
    }

    public void setEnableRemoteConf(final boolean enableRemoteConf) {
        this.enableRemoteConf = enableRemoteConf;
    }

    public void setConfServerUrlRetryTimes(final int confServerUrlRetryTimes) {
        this.confServerUrlRetryTimes = confServerUrlRetryTimes;
    }

    public void setConfServerUrlRetrySleepSeconds(final int confServerUrlRetrySleepSeconds) {
        this.confServerUrlRetrySleepSeconds = confServerUrlRetrySleepSeconds;
    }

    /**
     * Changing the directory here does not update DisClientSysConfig.LOCAL_DOWNLOAD_DIR, which
     * keeps the value set in the constructor.
     */
    public void setUserDefineDownloadDir(final String userDefineDownloadDir) {
        this.userDefineDownloadDir = userDefineDownloadDir;
    }

    public void setEnableLocalDownloadDirInClassPath(final boolean enableLocalDownloadDirInClassPath) {
        this.enableLocalDownloadDirInClassPath = enableLocalDownloadDirInClassPath;
    }
}
