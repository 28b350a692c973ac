/*
 * Gathers static helpers for host identity, Java version and OS checks, localized strings,
 * resource lookup and reflective loading of configured classes. A static initializer sets the Java
 * version and the Windows flag once, when the class loads. Host address, host name and MAC lookups
 * cache their first result in static fields, including fallback or empty results after a failure.
 * getHostGUID joins these into a MAC:IP:user string. loadResource and resourceName walk the same
 * LOCATION_ bit flags in a fixed order and stop at the first source that answers. The registration
 * methods read class names from SystemProperties and build each class through its public
 * no-argument constructor.
 */
package net.evsavo.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import net.evsavo.datasource.jdbc.ConnectionWrapper;
import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.util.LicenseException;
import net.evsavo.util.OfficeToPdfEngine;
import net.evsavo.util.StringUtils;
import net.evsavo.util.callback.IEvsavoCallback;
import net.evsavo.util.callback.SelectApprover;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SystemProperties;
import net.evsavo.xmlreport.EvsavoReports;

public class SystemWrapper {

	/**
	 * Created on the first getResourceFromBundle call and reused afterwards. Null means it has not
	 * been created yet.
	 */
	private static ResourceBundle resourceBundle = null;

	/**
	 * Starts at 1 and is replaced by the static initializer before any method can read it.
	 */
	private static int javaVersion = 1;

	private static boolean isWindowsOs;

	/**
	 * localeLoaded records that the locale lookup was attempted. Because of it, a null locale is
	 * not looked up again.
	 */
	private static Locale locale = null;
	private static boolean localeLoaded = false;

	private static Log logger = Log.getLogger(SystemWrapper.class);

	/**
	 * Set by the first getAllHostAddressesAsStrings call and returned unchanged by every later
	 * call. It is an empty list if the host name could not be resolved.
	 */
	private static List<String> hostAddressCache;

	/**
	 * Holds the canonical host name or the "localhost" fallback. An empty value is treated as
	 * unset.
	 */
	private static String hostNameCache;
	
	/**
	 * Holds the sorted hex MAC strings from the first getAllMacAddress call, or an empty list if
	 * listing the interfaces failed.
	 */
	private static List<String> macAddressCache;

	static {
		// Maps the specification version to one number. "1.8" takes the text after "1." and gives
		// 8. "11" has no dot and gives 11. Any value not starting with '1' gives 8.
		String ver = System.getProperty("java.specification.version");
		if (ver.charAt(0) != '1')
			javaVersion = 8;
		else if (!ver.contains(".")) // this handles 10+
			javaVersion = Integer.parseInt(ver);
		else
			javaVersion = Integer.parseInt(ver.substring(2));

		ver = System.getProperty("os.name");
		// Looks for "windows" anywhere in the lower-cased OS name.
		isWindowsOs = ((ver.toLowerCase().indexOf("windows") != -1));
	}

	public SystemWrapper() {
	}

	/**
	 * The three database methods only forward to ConnectionWrapper's static tracking of open
	 * connections.
	 */
	public static int logOpenDatabaseConnections() {
		return ConnectionWrapper.logOpenConnections();
	}

	public static boolean hasOpenDatabaseConnections() {
		return ConnectionWrapper.hasOpenConnections();
	}

	public static void clearOpenDatabaseConnections() {
		ConnectionWrapper.clearOpenConnections();
	}

	public static boolean isWindows()
	{
		return isWindowsOs;
	}

	public static boolean isAndroid() {
		return net.evsavo.config.Settings.verbose;
	}
	
	/**
	 * These checks compare against the number from the static initializer, so a "1.6" runtime
	 * gives 6 and passes both isJava16 and isJava14. isJava13 is exactly the negation of isJava14.
	 */
	public static boolean isJava16() {
		return javaVersion >= 6;
	}

	public static boolean isJava14() {
		return javaVersion >= 4;
	}

	public static boolean isJava13() {
		return javaVersion < 4;
	}

	public static boolean isJSharp() {
		return false;
	}

	public static boolean isDotNet() {
		return false;
	}

	/**
	 * Falls back to a single processor if the runtime query throws.
	 */
	public static int getNumProcessors() {
		try {
            return Runtime.getRuntime().availableProcessors();
		} catch (Exception e) {
		    return 1;
		}
	}

	/**
	 * Takes the first entry of the filtered, sorted list, so the choice follows
	 * HostAddressComparator's order. With no usable IPv4 address it returns the loopback literal.
	 */
	public static String getHostAddress() {
		List<String> allAddresses = getAllHostAddressesAsStrings();
		if (allAddresses.size() == 0) {
			return "127.0.0.1";
		}
		return allAddresses.get(0);
	}

	/**
	 * Resolves the local host name to all of its addresses and keeps only the IPv4 ones that are
	 * not wildcard, loopback or multicast. It then sorts them and caches their text form.
	 */
	public static List<String> getAllHostAddressesAsStrings() {
		if (hostAddressCache != null)
			return hostAddressCache;

		try {
			InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			List<InetAddress> list = new ArrayList();
			for (int ind = 0; ind < addresses.length; ind++) {
				// minimum requirement is that it is not any local or loopback address and it is a type instanceof Inet4Address
				if ((!addresses[ind].isAnyLocalAddress()) && (!addresses[ind].isLoopbackAddress()) &&
					(!addresses[ind].isMulticastAddress()) && (addresses[ind] instanceof Inet4Address))
					list.add(addresses[ind]);
			}

			Collections.sort(list, new SystemWrapper.HostAddressComparator());

			List<String> rtn = new ArrayList<String>();
			for (InetAddress addr : list)
				rtn.add(addr.getHostAddress());
			hostAddressCache = rtn;
			return rtn;
		} catch (UnknownHostException e) {
			DebugException2.breakIfDebug();
			// A failed lookup is cached as an empty list. Later calls return that list without
			// retrying, and getHostAddress then falls back to the loopback literal.
			return (hostAddressCache = new ArrayList<>());
		}
	}

	/**
	 * Orders addresses by hash code, largest first, because it subtracts the first argument's hash
	 * from the second's.
	 */
	private static class HostAddressComparator implements Comparator {
		public int compareByHashCode(InetAddress addr1, InetAddress addr2) {
			return (addr2.hashCode() - addr1.hashCode());
		}

		@Override
		public int compare(Object o, Object o1) {
			return compareByHashCode((InetAddress) o, (InetAddress) o1);
		}
	}

	public static String getHostName() {
		// Because this uses isNullOrEmpty rather than a null check, an empty cached name triggers
		// a fresh lookup.
		if (!StringUtils.isNullOrEmpty(hostNameCache))
			return hostNameCache;

		try {
			return (hostNameCache = InetAddress.getLocalHost().getCanonicalHostName());
		} catch (UnknownHostException e) {
			DebugException2.breakIfDebug();
			// The fallback is cached too, so a host that cannot be resolved keeps reporting
			// "localhost" on later calls.
			return (hostNameCache = "localhost");
		}
	}

	/**
	 * Unlike the string variant, this result is not cached, and it resolves the canonical host
	 * name. The method declares no throws clause, so the LicenseException(10) thrown on failure
	 * must be unchecked.
	 */
	public static InetAddress [] getAllHostAddresses() {
		try {
			return InetAddress.getAllByName(getHostName());
		} catch (UnknownHostException e) {
			throw new LicenseException(10);
		}
	}

	public static String getHostGUID()
	{
		String username = System.getProperty("user.name", "unknown");
		int pos;
		if ((pos = username.lastIndexOf('/')) != -1)
			username = username.substring(pos + 1);
		if ((pos = username.lastIndexOf('\\')) != -1)
			username = username.substring(pos + 1);
		return (getHostGUIDNoUsername() + ':' + username);
	}

	/** Like getHostGUID() but without the user name.
	 *
	 * @return the host "guid"
	 */
	public static String getHostGUIDNoUsername()
	{
		// Twelve zeros are used when no MAC is found or the lookup throws, so the result always
		// keeps its MAC:IP shape.
		String macAddress = "000000000000";
		try {
			macAddress = getMacAddress();
			if (StringUtils.isNullOrEmpty(macAddress))
				macAddress = "000000000000";
		} catch (Exception e) { }

		String ipAddress;
		try {
			ipAddress = getHostAddress();
		} catch (Exception e) {
			DebugException2.breakIfDebug();
			ipAddress = "0.0.0.0";
		}
		return (macAddress + ':' + ipAddress);
	}

	/**
	 * Returns the last of the sorted hex strings, which is the lexicographically greatest. Returns
	 * null when no interface has a hardware address.
	 */
	public static String getMacAddress() {
		List<String> allAddresses = getAllMacAddress();
		if (allAddresses.size() == 0)
			return null;
		return allAddresses.get(allAddresses.size()-1);
	}

	/**
	 * Lists the network interfaces, keeps those that report a non-empty hardware address, converts
	 * each to hex and sorts the strings. The result is cached for later calls, and it is an empty
	 * list on SocketException.
	 */
	public static List<String> getAllMacAddress() {
		if (macAddressCache != null)
			return macAddressCache;

		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			List<String> arr = new ArrayList<String>();
			for (NetworkInterface netIf : Collections.list(nets)) {
				byte[] bytes = netIf.getHardwareAddress();

				if ((bytes != null) && (bytes.length > 0))
					arr.add(StringUtils.bytesToHex(bytes));
			}

            Collections.sort(arr);

			macAddressCache = arr;
			return arr;
		} catch (SocketException e) {
			DebugException2.breakIfDebug();
			return (macAddressCache = new ArrayList<>());
		}
	}

	/**
	 * Returns the MAC alone when one is found, otherwise the host address. Any exception from the
	 * MAC lookup is ignored.
	 */
	public static String oldGetHostGUID()
	{
		try {
			String macAddress = getMacAddress();
			if (!StringUtils.isNullOrEmpty(macAddress))
				return macAddress;
		} catch (Exception e) { }
		return getHostAddress();
	}

	public static Throwable getExceptionCause(Throwable ex) {
		return ex.getCause();
	}

	/**
	 * Converts each frame with StackTraceElement.toString and keeps the frame order, so index 0
	 * holds the innermost call.
	 */
	public static String[] getExceptionStackTrace(Throwable ex) {
		String ret[] = new String[ex.getStackTrace().length];
		for (int i = 0; i < ex.getStackTrace().length; i++)
			ret[i] = ex.getStackTrace()[i].toString();
		return ret;
	}

	public static boolean instanceOfNumber(Object o) {
		return (o instanceof Number);
	}

	/**
	 * A key ending in ".$" is rewritten, so "msg.$" becomes "msg.java". The bundle
	 * "resources.resources" is created once. It uses the locale from the system.locale property if
	 * loadLocale returns one, and the default locale otherwise. A missing key makes
	 * ResourceBundle.getString throw MissingResourceException.
	 */
	public static String getResourceFromBundle(String key) {
		// keys ending in .$ are looked up as .java
		if (key.endsWith(".$"))
			key = key.substring(0, key.length() - 2) + ".java";

		if (resourceBundle == null)	{
			if (!localeLoaded) {
				locale = EvsavoReports.loadLocale(System.getProperty("system.locale"));
				localeLoaded = true;
			}
			
			if (locale == null)
				resourceBundle = ResourceBundle.getBundle("resources.resources");
			else
				resourceBundle = ResourceBundle.getBundle("resources.resources", locale);
		}

		return resourceBundle.getString(key);
	}

	/**
	 * Bit flags that callers OR together to choose where loadResource and resourceName look.
	 * LOCATION_ALL is 1+2+4+8+16 = 31, so it leaves out LOCATION_FLAG_32.
	 */
	public static final int LOCATION_CONTEXT_CLASS_LOADER = 1;
	public static final int LOCATION_CLASS_LOADER = 2;
	public static final int LOCATION_SYSTEM_RESOURCE = 4;
	public static final int LOCATION_FILE = 8;
	public static final int LOCATION_URL = 16;
	public static final int LOCATION_FLAG_32 = 32;
	public static final int LOCATION_ALL = 31;

	/**
	 * Tries each selected source in a fixed order and returns the first stream found: context
	 * class loader, ProcessReport's class loader, system resource, local file, then URL. Failures
	 * in the first three are swallowed so the next source is tried. An IOException from opening a
	 * file or a URL connection propagates. Returns null after logging when nothing matches.
	 */
	public static LoadStream loadResource(String filename, int location) throws IOException {
		if ((location & LOCATION_CONTEXT_CLASS_LOADER) != 0) {
			try {
				Thread th = Thread.currentThread();
				if (th != null) {
					ClassLoader loader = th.getContextClassLoader();
					if (loader != null) {
						InputStream is = loader.getResourceAsStream(filename);
						if (is != null)
							return new LoadStream(is, filename);
					}
				}
			} catch (Exception ex) {
				DebugException2.breakIfDebug();
			}
		}

		if ((location & LOCATION_CLASS_LOADER) != 0) {
			try {
				ClassLoader loader = ProcessReport.class.getClassLoader();
				if (loader != null) {
					InputStream is = loader.getResourceAsStream(filename);
					if (is != null)
						return new LoadStream(is, filename);
				}
			} catch (Exception ex) {
				DebugException2.breakIfDebug();
			}
		}

		if ((location & LOCATION_SYSTEM_RESOURCE) != 0) {
			try {
				URL url = ClassLoader.getSystemResource(filename);
				if (url != null) {
					URLConnection connection = url.openConnection();
					// The same four request headers are sent here and in the URL branch below.
					connection.setRequestProperty("User-Agent", "Evsavo/20.0");
					connection.setRequestProperty("Accept", "*/*");
					connection.setRequestProperty("Keep-Alive", "20");
					connection.setRequestProperty("Connection", "keep-alive");
					return new LoadStream(connection.getInputStream(), url.toExternalForm());
				}
			} catch (Exception ex) {
				DebugException2.breakIfDebug();
			}
		}

		if ((location & LOCATION_FILE) != 0) {
			// Only an existing file is opened, and the LoadStream is labelled with its absolute
			// path.
			File file = new File(filename);
			if (file.exists()) {
				return new LoadStream(new FileInputStream(file), file.getAbsolutePath());
			}
		}

		// A name without ':' cannot carry a URL scheme, so the URL attempt is skipped for it. Only
		// MalformedURLException is caught here, so connection errors reach the caller.
		if (((location & LOCATION_URL) != 0) && (filename.indexOf(':') != -1)) {
			try {
				URL url = new URL(filename);
				URLConnection connection = url.openConnection();
				connection.setRequestProperty("User-Agent", "Evsavo/20.0");
				connection.setRequestProperty("Accept", "*/*");
				connection.setRequestProperty("Keep-Alive", "20");
				connection.setRequestProperty("Connection", "keep-alive");
				return new LoadStream(connection.getInputStream(), url.toExternalForm());
			} catch (MalformedURLException mue) {
				DebugException2.breakIfDebug();
			}
		}

		if (logger != null)
			logger.error("failed to load resource: " + filename);

		return null;
	}

	/**
	 * Resolves a name to a location string instead of opening it, trying sources in the same order
	 * as loadResource. A class loader or system resource match returns that URL's external form.
	 */
	public static String resourceName(String directoryName, String filename, int location) {
		if ((location & LOCATION_CONTEXT_CLASS_LOADER) != 0) {
			try {
				Thread th = Thread.currentThread();
				if (th != null) {
					ClassLoader loader = th.getContextClassLoader();
					if (loader != null) {
						URL url = loader.getResource(filename);
						if (url != null) {
							DebugException2.breakIfDebug();
							return url.toExternalForm();
						}
					}
				}
			} catch (Exception e) {
				DebugException2.breakIfDebug();
			}
		}

		if ((location & LOCATION_CLASS_LOADER) != 0) {
			try {
				ClassLoader loader = ProcessReport.class.getClassLoader();
				if (loader != null) {
					URL url = loader.getResource(filename);
					if (url != null) {
						DebugException2.breakIfDebug();
						return url.toExternalForm();
					}
				}
			} catch (Exception e) {
				DebugException2.breakIfDebug();
			}
		}

		if ((location & LOCATION_SYSTEM_RESOURCE) != 0) {
			try {
				URL url = ClassLoader.getSystemResource(filename);
				if (url != null) {
					DebugException2.breakIfDebug();
					return url.toExternalForm();
				}
			} catch (Exception e) {
				DebugException2.breakIfDebug();
			}
		}

		// This branch runs only when neither name has a ':' past index 1, which allows plain names
		// and drive letters. "C:\a.xml" has its colon at index 1 and qualifies, while a name such
		// as "file:a.xml" does not. A relative name is placed under directoryName. The branch
		// always returns: the canonical path, or the absolute path if that fails.
		if (((location & LOCATION_FILE) != 0) && (filename.indexOf(':') < 2) &&
			((directoryName == null) || (directoryName.indexOf(':') < 2))) {
			File file = new File(filename);
			if (!file.isAbsolute() && (directoryName != null))
				file = new File(directoryName, filename);
			try {
				return file.getCanonicalPath();
			} catch (IOException e) {
				DebugException2.breakIfDebug();
				return file.getAbsolutePath();
			}
		}

		// a file location was requested but the name could not be resolved as a local file
		DebugException2.breakIf((location & LOCATION_FILE) != 0);

		if ((location & LOCATION_URL) != 0) {
			try {
				URL url;
				DebugException2.breakIfDebug();
				// With a non-empty directory and a filename that has no ':' past index 1, the
				// directory is parsed as a base URL and the filename is resolved against it.
				// Otherwise the filename must itself be a full URL. A malformed result returns the
				// filename unchanged, and so does the end of the method when no flag applies.
				if ((directoryName != null) && (directoryName.length() != 0) && (filename.indexOf(':') <= 1)) {
					DebugException2.breakIfDebug();
					url = new URL(directoryName);
					url = new URL(url, filename);
				} else {
					DebugException2.breakIfDebug();
					url = new URL(filename);
				}
				DebugException2.breakIfDebug();
				return url.toExternalForm();
			} catch (MalformedURLException e) {
				return filename;
			}
		}

		return filename;
	}

    public static void registerEvsavoCallbacks() {
        // Does nothing unless "callback.class" is set. The class needs a public no-argument
        // constructor and must implement IEvsavoCallback, otherwise a warning is logged.
        String customCallbackClassName = SystemProperties.Props.getString("callback.class");
        if (StringUtils.isNullOrEmpty(customCallbackClassName))
            return;

        try {
            Class cls = Class.forName(customCallbackClassName);
            Class partypes[] = new Class[0];
            Constructor ct;
            ct = cls.getConstructor(partypes);
            Object arglist[] = new Object[0];
            Object retobj = ct.newInstance(arglist);
            SelectApprover.setApprover((IEvsavoCallback) retobj);
        } catch (Exception e) {
            logger.warn(String.format("Failed to load custom functions from %s: %s", customCallbackClassName,
                    e.getMessage()), e);
        }
    }

    /**
     * Returns null for a null or empty name and for any failure. The name is trimmed before
     * Class.forName.
     */
    public static IOutputBuilderEngine loadCustomOutputBuilders(String outputBuilder) {
        try {
            if(outputBuilder == null || outputBuilder.length() == 0) {
                return null;
            }

            outputBuilder = outputBuilder.trim();

            Class evsavoCustomOutputBuilderClass = Class.forName(outputBuilder);

            if(evsavoCustomOutputBuilderClass == null){
                DebugException2.breakIfDebug();
                logger.warn("Class " + outputBuilder + " not found in classpath. Setting ignored");

                return null;
            }
            // Checking the interface before construction means the cast at the end cannot fail,
            // and unrelated classes are never instantiated.
            if(!IOutputBuilderEngine.class.isAssignableFrom(evsavoCustomOutputBuilderClass)) {
                DebugException2.breakIfDebug();
                logger.warn("Class " + outputBuilder + " does not implement IOutputBuilderEngine. Setting ignored");
                return null;
            }

            Class partypes[] = new Class[0];
            Constructor ct;
            ct = evsavoCustomOutputBuilderClass.getConstructor(partypes);
            Object arglist[] = new Object[0];
            Object retobj = ct.newInstance(arglist);

            return (IOutputBuilderEngine)retobj;

        } catch (Exception e) {
            // Any exception lands here, including an unknown class or one without a public
            // no-argument constructor, and the method returns null.
            logger.error("Failed to load default Evsavo custom output builder. Message = " + e.getMessage() + ".");
            return null;
        }
    }

    /**
     * An OfficeToPdf.exe setting takes priority. Otherwise OfficeToPDF.exe is expected in the
     * directory that holds OfficeToPdfEngine's code source. Returns the canonical path, or null
     * with a warning when the file is missing or the lookup throws.
     */
    public static String findOfficeToPdf() {
        try {
            File officeToPdf;
            // see if we've supplied our own
            String filename = SystemProperties.Props.getString("OfficeToPdf.exe");
            if ((filename != null) && (filename.length() != 0))
                officeToPdf = new File(filename);
            else // otherwise look next to the jar
            {
                URL url = OfficeToPdfEngine.class.getProtectionDomain().getCodeSource().getLocation();
                File jarFile = new File(url.toURI().getPath());
                officeToPdf = new File(jarFile.getParent(), "OfficeToPDF.exe");
            }
            if (!officeToPdf.exists())
            {
                logger.warn("Could not find the file " + officeToPdf.getAbsolutePath() + ". SimpleOutputBuilderEngine turned off");
                return null;
            }

            return officeToPdf.getCanonicalPath();
        } catch (Exception e) {
            DebugException2.breakIfDebug();
            logger.warn("Could not find the file officeToPdf.exe file", e);
        }
        return null;
    }

    /**
     * Reads semicolon-separated class names from the function.files setting, and an empty value or
     * "none" loads nothing. Each class is built through its public no-argument constructor and
     * passed to MacroEvaluator.registerCustomFunctions. A class that fails is logged and skipped,
     * so the rest still load.
     */
    public static void registerCustomFunctions() {
        String customFunctionFiles = SystemProperties.Props.getString("function.files");
        if (StringUtils.isNullOrEmpty(customFunctionFiles))
            return; // apparently we are not supposed to load any of these

        if (customFunctionFiles.equals("none"))
            return; // apparently we are not supposed to load any of these

		// splitString keeps trailing empty items, so "a;b;" yields "a", "b" and "". The empty name
		// then fails in Class.forName and is logged. Names are not trimmed one by one.
		String classNames[] = splitString(customFunctionFiles.trim(),";");

		for(String className : classNames) {
			try {
				Class cls = Class.forName(className);
				Class partypes[] = new Class[0];
				Constructor ct;
				ct = cls.getConstructor(partypes);
				Object arglist[] = new Object[0];
				Object retobj = ct.newInstance(arglist);
				MacroEvaluator.registerCustomFunctions(retobj);
			} catch (Exception e) {
				logger.warn(String.format("Failed to load custom functions from %s: %s", className, e.getMessage()));
			}
		}
    }

    /**
     * Works like the no-argument form but takes the list directly instead of reading
     * function.files.
     */
    public static void registerCustomFunctions(String customFunctionFiles) {
        if (StringUtils.isNullOrEmpty(customFunctionFiles))
            return; // apparently we are not supposed to load any of these

        if (customFunctionFiles.equals("none"))
            return; // apparently we are not supposed to load any of these

		// String.split drops trailing empty items, so here "a;b;" yields only "a" and "b".
		String classNames[] = customFunctionFiles.trim().split(";");

		for(String className : classNames) {
			try {
				Class cls = Class.forName(className);
				Class partypes[] = new Class[0];
				Constructor ct;
				ct = cls.getConstructor(partypes);
				Object arglist[] = new Object[0];
				Object retobj = ct.newInstance(arglist);
				MacroEvaluator.registerCustomFunctions(retobj);
			} catch (Exception e) {
				logger.warn(String.format("Failed to load custom functions from %s: %s", className, e.getMessage()));
			}
		}
    }

	/** Splits a string into sections on the given delimiter.
	  */
	private static String[] splitString(String stringToSplit, String delimiter) {
		// An empty input gives no items rather than one empty item.
		if( stringToSplit.equals(EMPTY_STRING) )
			return new String[0];

		// The first pass counts delimiters to size the array: n delimiters mean n+1 items.
		int iRecords = 0;
		int iFrom = 0;
		while( true )
		{
			int iFound = stringToSplit.indexOf(delimiter, iFrom);
			if( iFound == -1 )
			{
				break;
			}

			iRecords++;
			iFrom = iFound + delimiter.length();
		}
		// be sure to count the last one
		iRecords++;

		String[] aRet = new String[iRecords];

		// if there is only one string found, exit early (because
		// the end of the string will be less than the start in the
		// loop below
		if (iRecords == 1) {
			aRet[0] = stringToSplit;
			return aRet;
		}

		iFrom = 0;
		int iTo = 0;
		int iLast = 0;
		for (int i = 0; i < iRecords; i++)
		{
			// For "a;b;" the second pass takes "a" from index 0 to 1 and "b" from 2 to 3. It then
			// takes the tail after the last delimiter, which is empty. With ";a" the first item is
			// the empty string and the second is "a".
			iTo = stringToSplit.indexOf(delimiter, iFrom);
			if (iTo == -1)
			{
				// no more delimiters - the rest of the string after the last one is the final item
				aRet[i] = stringToSplit.substring(iLast + delimiter.length(), stringToSplit.length());
				break;
			}
			else if (iTo == 0) {
				// this is an empty string
				aRet[i] = EMPTY_STRING;
			}
			else
			{
				// the item runs from the current position up to the delimiter found
				aRet[i] = stringToSplit.substring(iFrom, iTo);
			}

			// advance past the delimiter just found
			iLast  = iTo;
			iFrom = iTo + delimiter.length();
		}

		return aRet;
	}

	private static final String EMPTY_STRING = "";

	public static void launchDebugger() {
	}
}
