package net.evsavo.env;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.AccessProviders.protocols.AllHttpAccessProvider;
import net.evsavo.util.AccessProviders.protocols.AnonymousAccessProvider;
import net.evsavo.util.AccessProviders.protocols.BasicAccessProvider;
import net.evsavo.util.AccessProviders.protocols.DigestAccessProvider;
import net.evsavo.util.AccessProviders.protocols.EmbeddedResourceAccessProvider;
import net.evsavo.util.AccessProviders.protocols.FileSystemAccessProvider;
import net.evsavo.util.AccessProviders.protocols.OneDriveAccessProvider;
import net.evsavo.util.AccessProviders.protocols.RequestHeaderAccessProvider;
import net.evsavo.util.AccessProviders.protocols.EvsavoCacheAccessProvider;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.SystemProperties;

/**
 * This constructs a core list of access providers, then adds anything from the properties file ("ImportFileClass=").
 * A provider from the properties file replaces a core one with the same name. The connection string ("AccessProvider=")
 * selects the provider in use.
 */
public class AccessProviderFactory {
    /**
     * providersLogged is a plain static flag with no synchronization; at worst the provider list
     * is logged more than once.
     */
    private static Log LOG = Log.getLogger(AccessProviderFactory.class);
    private static boolean providersLogged = false;

    /**
     * Builds a new provider list on every call; entries are keyed by getName(), so a later add
     * with the same name replaces an earlier one.
     */
    public static List<BaseAccessProvider> providers() {
        Map<String, BaseAccessProvider> mapProviders = new HashMap<>();
        addProvider(mapProviders, new AnonymousAccessProvider());
        addProvider(mapProviders, new AllHttpAccessProvider());
        addProvider(mapProviders, new BasicAccessProvider());
        addProvider(mapProviders, new DigestAccessProvider());
        addProvider(mapProviders, new EmbeddedResourceAccessProvider());
        addProvider(mapProviders, new FileSystemAccessProvider());
        addProvider(mapProviders, new RequestHeaderAccessProvider());

        addProvider(mapProviders, new OneDriveAccessProvider());

        addProvider(mapProviders, new EvsavoCacheAccessProvider());

        // A ReportProperties is constructed before reading ImportFileClass, presumably so
        // SystemProperties.Props is populated.
        new ReportProperties();
        String accessProviders = SystemProperties.Props.getString("ImportFileClass");
        if (!StringUtils.isNullOrEmpty(accessProviders)) {
            // The property is a semicolon-separated list of class names; blank entries are
            // skipped, and each class needs a public no-argument constructor.
            final String[] classNames = accessProviders.split(";");
            for (int i = 0; i < classNames.length; i++) {
                try {
                    String name = classNames[i].trim();
                    if (name.length() == 0)
                        continue;
                    Class cls = Class.forName(name);
                    java.lang.reflect.Constructor ct = cls.getConstructor();
                    Object[] argList = new Object[]{};
                    Object retObj = ct.newInstance(argList);
                    if (!(retObj instanceof BaseAccessProvider)) {
                        DebugException2.breakIfDebug();
                        LOG.warn("Class " + name + " does not implement BaseAccessProvider");
                    } else {
                        // A configured class whose name matches a core provider replaces it, since
                        // it is added after the core set.
                        if (mapProviders.containsKey(((BaseAccessProvider) retObj).getName()))
                            mapProviders.remove(((BaseAccessProvider) retObj).getName());
                        addProvider(mapProviders, (BaseAccessProvider) retObj);
                    }
                } catch (Exception e) {
                    LOG.warn("Failed to load class " + classNames[i] + " a Access Provider", e);
                }
            }
        }

        List<BaseAccessProvider> providers = new ArrayList<>(mapProviders.values());
        // Sorting uses BaseAccessProvider's natural ordering, so the result order does not depend
        // on HashMap iteration.
        Collections.sort(providers);
        if (!providersLogged && LOG.isDebugEnabled()) {
            StringBuilder buf = new StringBuilder();
            for (BaseAccessProvider providerOn : providers) {
                buf.append(providerOn.getName() + "=" + providerOn.getClass().getName() + ";");
            }
            LOG.debug("Loaded providers " + buf);
            providersLogged = true;
        }
        return providers;
    }

    private static void addProvider(Map<String, BaseAccessProvider> map, BaseAccessProvider provider) {
        map.put(provider.getName(), provider);
    }

    /**
     * Gets the access provider based on the string passed in or defaults based on the URL passed.
     *
     * @param connectionString the connection string naming the provider and/or url
     * @return the matching provider, or null if none matches
     * @throws IOException
     */
    public static BaseAccessProvider getAccessProvider(String connectionString) throws IOException {
        // connectionString must not be null, since contains is called on it directly.
        List<BaseAccessProvider> providers = providers();
        String providerName = StringUtils.getConnectionStringProperty(connectionString, "AccessProvider");

        // a file in the cache directory is read through the cache provider
        if (connectionString.contains("App_Data" + File.separator + "cache"))
            return new EvsavoCacheAccessProvider();

        // With no provider named, a url Url selects "Anonymous" and anything else selects
        // "FileSystem".
        if (providerName == null || providerName.isEmpty()) {
            String url = StringUtils.getConnectionStringProperty(connectionString, "Url");
            providerName = FileUtils2.isUrl(url) ? "Anonymous" : "FileSystem";
        }
        for (BaseAccessProvider providerOn : providers) {
            if (providerOn.getName().equals(providerName))
                return providerOn;
        }
        // Returns null when the named provider was neither built in nor configured.
        return null;
    }

    /**
     * Gets the access provider based on the string passed in or defaults based on the URL passed.
     *
     * @param connectionString the connection string naming the provider and/or url
     * @param baseDir the base directory, may be a url
     * @return the matching provider, or null if none matches
     */
    public static BaseAccessProvider getAccessProvider(List<BaseAccessProvider> providers,
                                                       String connectionString, String baseDir) {
        // Unlike the other overload, a "resourceCache" path is also sent to the cache provider
        // here.
        if (connectionString.contains("App_Data" + File.separator + "cache")
                || connectionString.contains("resourceCache"))
            return new EvsavoCacheAccessProvider();

        String providerName = StringUtils.getConnectionStringProperty(connectionString, "AccessProvider");
        // With no provider named, this overload chooses "AllHttp" rather than "Anonymous" when
        // either the Url or baseDir is a url.
        if (providerName == null || providerName.length() == 0) {
            String url = StringUtils.getConnectionStringProperty(connectionString, "Url");

            // use AllHttp if the url or the base directory is a url
            if ((url != null && FileUtils2.isUrl(url)) ||
                    (baseDir != null && FileUtils2.isUrl(baseDir)))
                providerName = "AllHttp";
            else
                providerName = "FileSystem";
        }
        for (BaseAccessProvider providerOn : providers) {
            if (providerOn.getName().equals(providerName))
                return providerOn;
        }
        return null;
    }
}
