/*
 * Tests DisconfProperties by building it from an environment that holds spring.disconf.* keys,
 * then checking both its getters and the disconf client singletons it fills. load turns short
 * key/value pairs into a property source, and loadLoggingTo also captures System.err for tests
 * that expect errors to be logged rather than thrown. One test swaps ClassLoaderUtil's loader
 * through reflection to make disconf_sys.properties unreadable and puts the original back in a
 * finally block.
 */
package com.cyvonix.disconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.disconf.client.config.DisClientConfig;
import com.baidu.disconf.client.config.DisClientSysConfig;
import com.baidu.disconf.core.common.utils.ClassLoaderUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

/**
 * DisClientConfig and DisClientSysConfig are JVM-wide singletons, so each test sets and asserts
 * its own values.
 */
public class DisconfPropertiesTest {

    /**
     * Arguments alternate key then value, and each key gets the spring.disconf. prefix, e.g.
     * load("app", "shop") gives spring.disconf.app=shop; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static DisconfProperties load(String... keysAndValues) {
        Map<String, Object> keys = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            keys.put("spring.disconf." + keysAndValues[i], keysAndValues[i + 1]);
        }
        StandardEnvironment environment = new StandardEnvironment();
        // addFirst gives these keys precedence over -D system properties and environment variables
        // with the same name, so a run with stray settings still sees the test values.
        environment.getPropertySources().addFirst(new MapPropertySource("test", keys));
        return new DisconfProperties(environment);
    }

    /** Like load, with what is logged to System.err meanwhile written to log. */
    private static DisconfProperties loadLoggingTo(ByteArrayOutputStream log, String... keysAndValues) {
        PrintStream err = System.err;
        // Autoflush is on so stack traces land in log at once; the original stream is saved first
        // so it can be put back.
        System.setErr(new PrintStream(log, true));
        try {
            return load(keysAndValues);
        } finally {
            // Restoring in finally keeps System.err redirected nowhere past this call, even if the
            // constructor throws.
            System.setErr(err);
        }
    }

    @Test
    public void bindsTypedKeysAndAnnotationDefaults() {
        // Only three keys are set; the retry count, download dir, classpath flag and env asserted
        // below therefore come from defaults (3, ./disconf, true).
        DisconfProperties properties = load("app", "shop", "debug", "true",
                "confServerUrlRetrySleepSeconds", "9");

        assertEquals("shop", properties.getApp());
        assertTrue(properties.isDebug());
        assertEquals(9, properties.getConfServerUrlRetrySleepSeconds());
        assertEquals(3, properties.getConfServerUrlRetryTimes());
        assertEquals("./disconf", properties.getUserDefineDownloadDir());
        assertTrue(properties.isEnableLocalDownloadDirInClassPath());
        assertEquals("", properties.getEnv());
    }

    @Test
    public void handsFieldNamedValuesToDisClientConfig() {
        // Every key is set, so each client field below checks one key-to-field mapping;
        // scanPackage and reloadFiles are checked only on the properties object.
        DisconfProperties properties = load("maintype", "acme", "env", "rd", "app", "cart",
                "version", "2.1", "debug", "true", "ignore", "a.properties",
                "confServerHost", "localhost:8080", "enableRemoteConf", "true",
                "confServerUrlRetryTimes", "7", "confServerUrlRetrySleepSeconds", "4",
                "userDefineDownloadDir", "./client-dir", "enableLocalDownloadDirInClassPath", "false",
                "scanPackage", "com.acme", "reloadFiles", "logback.xml");

        DisClientConfig client = DisClientConfig.getInstance();
        assertTrue(client.isLoaded());
        assertEquals("acme", client.MAIN_TYPE);
        assertEquals("rd", client.ENV);
        assertEquals("cart", client.APP);
        assertEquals("2.1", client.VERSION);
        assertTrue(client.DEBUG);
        assertEquals("a.properties", client.IGNORE_DISCONF_LIST);
        assertEquals("localhost:8080", client.CONF_SERVER_HOST);
        assertTrue(client.ENABLE_DISCONF);
        assertEquals(7, client.CONF_SERVER_URL_RETRY_TIMES);
        assertEquals(4, client.confServerUrlRetrySleepSeconds);
        assertEquals("./client-dir", client.userDefineDownloadDir);
        assertFalse(client.enableLocalDownloadDirInClassPath);
        assertEquals("com.acme", properties.getScanPackage());
        assertEquals("logback.xml", properties.getReloadFiles());
    }

    @Test
    public void loadsDisClientSysConfigWithTheGivenDownloadDir() {
        load("userDefineDownloadDir", "./sys-dir");

        DisClientSysConfig sys = DisClientSysConfig.getInstance();
        assertTrue(sys.isLoaded());
        // No key here supplies this value, unlike LOCAL_DOWNLOAD_DIR, which must follow the test's
        // userDefineDownloadDir.
        assertEquals("/api/config", sys.CONF_SERVER_STORE_ACTION);
        assertEquals("./sys-dir", sys.LOCAL_DOWNLOAD_DIR);
    }

    @Test
    public void sysConfigLoadFailureIsLoggedWithItsStackTrace() throws Exception {
        // Clears the private isLoaded flag, since an earlier test in the same JVM may already have
        // set it on the shared instance.
        Field isLoaded = DisClientSysConfig.class.getDeclaredField("isLoaded");
        isLoaded.setAccessible(true);
        isLoaded.setBoolean(DisClientSysConfig.getInstance(), false);
        Field loader = ClassLoaderUtil.class.getDeclaredField("loader");
        loader.setAccessible(true);
        // The original loader is kept so the finally block can restore it for later tests.
        ClassLoader classpath = (ClassLoader) loader.get(null);
        // Hides disconf_sys.properties from the client, as when the file is missing.
        loader.set(null, new ClassLoader(classpath) {
            @Override
            public URL getResource(String name) {
                return "disconf_sys.properties".equals(name) ? null : super.getResource(name);
            }
        });
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            loadLoggingTo(log, "userDefineDownloadDir", "./missing-sys");
        } finally {
            loader.set(null, classpath);
        }

        // Passing the log as the message shows the captured output when the assertion fails.
        assertTrue(log.toString(), log.toString().contains("java.lang.Exception: cannot"));
        // Even though loading the file failed, the download dir from the key must still reach the
        // sys config.
        assertEquals("./missing-sys", DisClientSysConfig.getInstance().LOCAL_DOWNLOAD_DIR);
    }

    @Test
    public void badIntKeyIsLoggedAndLeavesItsDefault() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // "abc" is not an int, so the retry count must be logged and stay at 3, while app and the
        // sleep seconds, given after it, must still bind and APP must still reach the client.
        DisconfProperties properties = loadLoggingTo(log, "confServerUrlRetryTimes", "abc",
                "app", "after-bad", "confServerUrlRetrySleepSeconds", "8");

        assertTrue(log.toString().contains("Invalid config: CONF_SERVER_URL_RETRY_TIMES"));
        assertEquals(3, properties.getConfServerUrlRetryTimes());
        assertEquals("after-bad", properties.getApp());
        assertEquals(8, properties.getConfServerUrlRetrySleepSeconds());
        assertEquals("after-bad", DisClientConfig.getInstance().APP);
    }
}
