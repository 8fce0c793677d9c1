/*
 * Static helpers for device, package and process facts. The static block fills strings from
 * encoded through decode and builds the other constants. Several methods cache their result in a
 * static field (cpuAbi, debuggable, firstInstall, versionChanged) so each is worked out once per
 * process. Persisted values such as the install id, user id and last seen version go through
 * PreferencesStore. The other helpers query PackageManager, ActivityManager, Build and the main
 * Looper, and on lookup failure they log and return an empty string, false, null or a fallback
 * instead of throwing.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils
{
	public static final String TAG;
	/**
	 * Subject fields that a signing certificate must all carry for verifyCertificate to accept it.
	 */
	private static final Set<String> trustedCertificateFields;
	private static final Handler mainHandler;
	/**
	 * Filled once by the static block; all code reads the constants by index, so the order of
	 * encoded must not change.
	 */
	static final String[] strings;
	/**
	 * Lazy caches, each null until its first computation.
	 */
	private static String cpuAbi;
	/**
	 * Written only by isDebuggable, under the class lock.
	 */
	private static Boolean debuggable;
	/**
	 * firstInstall and versionChanged are always filled together by updateVersionState.
	 */
	private static Boolean firstInstall;
	private static Boolean versionChanged;

	static
	{
		final String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		// Same length as encoded, 47 entries, so every index used in this class must stay between
		// 0 and 46.
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}

		TAG = AppUtils.class.getSimpleName();
		firstInstall = null;
		versionChanged = null;
		// A HashSet, so verifyCertificate checks the three required fields with containsAll, in
		// any order.
		trustedCertificateFields = new HashSet<>(Arrays.asList(new String[] {
				strings[44],
				strings[46],
				strings[45] }));

		// Null when there is no main looper; runOnMainThread then falls back to the background
		// executor.
		mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
		debuggable = null;
		cpuAbi = null;
	}

	// Decodes the XOR-obfuscated string constants.
	private static String decode(String value)
	{
		// Each char is XORed with one of five keys picked by index modulo 5, so the key sequence
		// repeats every five characters; because XOR is its own inverse, running the loop twice
		// restores the input.
		final char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 121;
					break;
				case 1:
					key = 5;
					break;
				case 2:
					key = 71;
					break;
				case 3:
					key = 85;
					break;
				default:
					key = 33;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned, so equal constants share one String instance.
		return new String(chars).intern();
	}

	public static String getStoredId(Context context, SessionState sessionState)
	{
		final Context appContext = context.getApplicationContext();
		final AtomicReference<String> deviceId = new AtomicReference<String>(null);

		// The stored id is read first; only a miss takes the edit path.
		deviceId.set(PreferencesStore.getInstance().getString(appContext, strings[42], null));

		if (deviceId.get() == null) {
			// GuidPrefsInitializer receives this same AtomicReference, which is the only way a
			// newly made id can reach the return below; if it sets nothing, null is returned.
			PreferencesStore.getInstance().edit(appContext, new GuidPrefsInitializer(deviceId));
		}

		return deviceId.get();
	}

	public static boolean isFirstInstall(Context context, SessionState sessionState)
	{
		// Computed lazily; the first call to either this method or isVersionChanged fills both
		// flags.
		if (firstInstall == null) {
			updateVersionState(context, sessionState);
		}
		return firstInstall;
	}

	public static boolean isVersionChanged(Context context, SessionState sessionState)
	{
		if (versionChanged == null) {
			updateVersionState(context, sessionState);
		}
		return versionChanged;
	}

	private static void updateVersionState(Context context, SessionState sessionState)
	{
		// Both flags are set to false first, so a failed package lookup leaves them false instead
		// of null, and later calls do not retry.
		firstInstall = false;
		versionChanged = false;

		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, strings[15], e);
			return;
		}
		// Joins versionName and versionCode, so a change to either counts as a new version; for
		// example "2.1" and 14 give "2.1 14", and a null versionName gives "null 14".
		String versionName = pi.versionName + " " + pi.versionCode;

		final String storedVersionName = PreferencesStore.getInstance().getString(
							context,
							strings[14],
							null
					);

		// No stored version means no earlier run recorded one, which counts as a first install.
		firstInstall = storedVersionName == null;

		// A first install also counts as a version change; the new version string is stored only
		// in these cases.
		if (storedVersionName == null || !versionName.equals(storedVersionName)) {
			versionChanged = true;

			PreferencesStore.getInstance().putString(
							context,
							strings[16],
							versionName
			);
		}
	}

	public static String getStoredUserId(final Context context)
	{
		// Returns null when no user id has been stored.
		return PreferencesStore.getInstance().getString(
                        context,
                        strings[37],
                        null);
	}

	public static void storeUserId(final Context context, final String userId)
	{
		PreferencesStore.getInstance().edit(context, new StoreValueAction(userId));
	}

	public static boolean isOnMainThread()
	{
		// True only on the main thread; a thread without a looper gets null from myLooper, so the
		// answer is false.
		return Looper.getMainLooper() == Looper.myLooper();
	}

	public static boolean hasWindowFocus(final Context context)
	{
		final Activity activity = findActivity(context);
		return activity != null && activity.hasWindowFocus();
	}

	public static Activity findActivity(final Context context)
	{
		// Fast path: the Context itself, or its immediate base, is an Activity; only one level of
		// ContextWrapper is unwrapped.
		if (context instanceof Activity) {
			return (Activity) context;
		} else if (context instanceof ContextWrapper) {
			final Context baseContext = ((ContextWrapper) context).getBaseContext();
			if (baseContext instanceof Activity) {
				return (Activity) baseContext;
			}
		}

        // Falls back to the first activity record that is not paused.
        try {
            // Reflection into a framework class named by strings[23]; any missing class, method or
            // field lands in the catches below, and the method returns null.
            final Class<?> activityThreadClass = Class
                    .forName(strings[23]);
            final Object activityThread = activityThreadClass.getMethod(
                            strings[28]).invoke(null);
            final Field activitiesField = activityThreadClass
                    .getDeclaredField(strings[26]);
            // setAccessible lets the read succeed even when the field is not public.
            activitiesField.setAccessible(true);

            final Object objectActivities = activitiesField.get(activityThread);
            if (objectActivities == null) return null;
            final Map activities = (Map) objectActivities;

            // The map's iteration order decides which unpaused record wins when more than one
            // exists.
            for (Object activityRecord : activities.values()) {
                final Class<?> activityRecordClass = activityRecord.getClass();
                final Field pausedField = activityRecordClass.getDeclaredField(strings[32]);
                pausedField.setAccessible(true);
                // Returns the first record whose paused flag is false; if every record is paused,
                // the loop ends and null is returned.
                if (!pausedField.getBoolean(activityRecord)) {
                    final Field activityField = activityRecordClass.getDeclaredField(strings[30]);
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }

        } catch (ClassNotFoundException e) {
            // Failures are only logged to the console; callers get null, the same as when no
            // unpaused record is found.
            Logger.errorConsole(TAG, strings[29], e);
        } catch (IllegalAccessException e) {
            Logger.errorConsole(TAG, strings[22], e);
        } catch (InvocationTargetException e) {
            Logger.errorConsole(TAG, strings[31], e);
        } catch (NoSuchFieldException e) {
            Logger.errorConsole(TAG, strings[27], e);
        } catch (NoSuchMethodException e) {
            Logger.errorConsole(TAG, strings[24], e);
        } catch (ClassCastException e) {
            Logger.errorConsole(TAG, strings[25], e);
        }
        return null;
    }

	/**
	 * Synchronized so that concurrent first calls run the certificate check once; the result is
	 * then cached for the life of the process.
	 */
	public synchronized static boolean isDebuggable(Context context, SessionState sessionState)
	{
		if (debuggable == null) {
			debuggable = verifyCertificate(context, sessionState);
		}
		return debuggable;
	}

	private static boolean verifyCertificate(Context context, SessionState sessionState)
	{
		// A debuggable flag on the application short-circuits the certificate check.
		if ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			return true;
		}
		android.content.pm.PackageInfo packageInfo;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info there are no signatures to check, so the answer is false.
            Logger.warningAlways(TAG, strings[33], e);
			return false;
		}

        final CertificateFactory cf;
        try {
            // If the certificate type named by strings[34] is unavailable, no signature can be
            // parsed, so false is returned.
            cf = CertificateFactory.getInstance(strings[34]);
        } catch (CertificateException e) {
            Logger.warningAlways(TAG, strings[35], e);
            return false;
		}

		// Every signing certificate is tried; one whose subject holds all of
		// trustedCertificateFields is enough to return true.
		for (Signature signature : packageInfo.signatures) {
			try {
				final InputStream certStream = new ByteArrayInputStream(signature.toByteArray());
				final X509Certificate cert = (X509Certificate) cf.generateCertificate(certStream);

				final Set<String> subjectFields = new HashSet<String>(Arrays.asList(cert.getSubjectX500Principal()
						.getName()
						.split("")));

				if (subjectFields.containsAll(trustedCertificateFields)) {
					return true;
                } else {
					if ((packageInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
						if (sessionState != null) {
							sessionState.getErrorReporter().report(ErrorCode.INVALID_CERTIFICATE, new CertificateHolder(cert));
						}
					}
				}
			} catch (CertificateException e) {
				// A certificate that fails to parse is logged and skipped, and the loop moves on
				// to the next signature.
				Logger.warning(TAG, strings[36], e);
			}
		}

		// Reached when no signature matched.
		return false;
	}

	public static String getDeviceName(ApptimizeOptions apptimizeOptions, String installId)
	{
		// An explicit device name in the options takes precedence.
		String name = apptimizeOptions.getDeviceName();
		if (name != null) {
			return name;
		}

		// Otherwise the model plus the first six characters of installId; for example, model X1
		// and id abcdef123 give "X1 abcdef". installId must be at least six characters long, or
		// substring throws.
		return android.os.Build.MODEL + " " + installId.substring(0, 6);
	}

	public static JSONObject buildDeviceInfo(Context context, boolean value) throws JSONException
	{
		final JSONObject deviceInfo = new JSONObject();
		// Keys and fixed values come from the strings table by index; only the OS release, the
		// caller's flag and the app's version name vary between calls.
		deviceInfo.put(strings[9], strings[5]);
		deviceInfo.put(strings[7], strings[10]);
		deviceInfo.put(strings[11], android.os.Build.VERSION.RELEASE);
		deviceInfo.put(strings[6], value);

        deviceInfo.put(strings[8], getVersionName(context));

		return deviceInfo;
	}

    public static String getCpuAbi() {
        // Cached after the first call; racing callers compute and store the same value.
        if (cpuAbi != null) return cpuAbi;
        // Before Lollipop only Build.CPU_ABI exists; later releases list the ABIs in preference
        // order, and the first entry is the primary one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }
        return cpuAbi;
    }

    public static boolean isTargetAbi() {
        final String cpuAbi = getCpuAbi();
        // True for an ABI with the strings[21] prefix, except an exact match of strings[20] and
        // any ABI that isAlternateAbi accepts.
        return cpuAbi.startsWith(strings[21]) && !cpuAbi.equals(strings[20]) && !isAlternateAbi();
    }

    public static boolean isAlternateAbi() {
        final String cpuAbi = getCpuAbi();
        return cpuAbi.equals(strings[12]) || cpuAbi.startsWith(strings[13]);
    }

    public static boolean hasAbiSuffix() {
        return getCpuAbi().endsWith(strings[39]);
    }

    public static boolean isSpecificAbi() {
        return getCpuAbi().equals(strings[38]);
    }

    public static String getAppIdentifier(final android.content.Context context)
    {
        // Stays the empty string below Ice Cream Sandwich, where IdentifierProvider is not called.
        String appIdentifier = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            appIdentifier = IdentifierProvider.getIdentifier(context);
        }

        return appIdentifier;
    }

	public static boolean isMainProcess(final Context context)
	{
		final String processName;
		try {
			// Compares the process name declared for the application with the name this process
			// runs under; a failed package lookup counts as not the main process.
			processName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.processName;
		} catch (PackageManager.NameNotFoundException e) {
            Logger.errorAlways(TAG, strings[43]);
			return false;
		}

		final String currentProcess = getCurrentProcessName(context);
		return processName.equals(currentProcess);
	}

	public static boolean hasActivityInOtherProcess(final Context context)
    {
		try {
			final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			// A package that declares no activities has none in another process.
			if (pi.activities == null) {
				return false;
			}
			for (ActivityInfo activityInfo : pi.activities) {
				// Any activity whose processName differs from the application's default process
				// means the app runs more than one process.
				if (!activityInfo.processName.equals(pi.applicationInfo.processName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorAlways(TAG, strings[3]);
            // A failed lookup answers true, the opposite of the fallback in isMainProcess, so an
            // unknown layout is treated as multi-process.
            return true;
        }
        return false;
    }

	public static String getCurrentProcessName(final Context context)
	{
		final ActivityManager am = (ActivityManager) context.getSystemService(strings[17]);
		final List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
		// getRunningAppProcesses can return null; both that case and a missing entry for this pid
		// log a warning and yield an empty name.
		if (processList == null) {
            Logger.warningAlways(TAG, strings[18]);
            return "";
		}

		for (final ActivityManager.RunningAppProcessInfo processInfo : processList) {
			if (processInfo.pid == android.os.Process.myPid()) {
				return processInfo.processName;
            }
        }

        Logger.warningAlways(TAG, strings[19]);
        return "";
    }

	public static String getServiceProcessName(final Context context, final String className)
	{
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
			// Null-checked because services is null when the package declares none.
			if (packageInfo != null && packageInfo.services != null) {
				for (final ServiceInfo serviceInfo : packageInfo.services) {
					// Matched on the exact class name; a miss logs a warning that includes
					// className and returns the empty string.
					if (serviceInfo.name != null && serviceInfo.name.equals(className)) {
						return serviceInfo.processName;
                    }
                }
            }
            Logger.warningAlways(TAG, strings[1] + className + strings[0]);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorAlways(TAG, strings[2]);
        }
        return "";
    }

    public static String getVersionName(final Context context)
    {
        try {
            final PackageManager packageManager = context.getPackageManager();
            // versionName can still be null here when the package sets none.
            return packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, strings[41], e);
            // On failure, a fixed fallback from the strings table is returned instead of null.
            return strings[40];
        }
    }

    public static String getDeviceModelName()
    {
        final String manufacturer = Build.MANUFACTURER;
        String output = manufacturer;
        // Capitalizes only the first letter; for example, manufacturer acme with model Z1 gives
        // "Acme Z1". An empty MANUFACTURER would make charAt throw.
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            output = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return output + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        // The API level as decimal text; for example, 33 becomes "33".
        return Integer.toString(android.os.Build.VERSION.SDK_INT);
    }

	public static boolean isExplicitlyEnabled(final Activity activity)
	{
		// Opt-in is by class annotation only, and a null Activity is never enabled.
		return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
	}

	public static void runOnMainThread(PollTask runnableTask) {
   		final RunnableTask runnable = new RunnableTask(runnableTask);
		// Without a main looper the task goes to the background executor instead.
		if (mainHandler != null) {
			// post queues the task behind work already on the main looper, even when the caller is
			// on the main thread.
			mainHandler.post(runnable);
		} else {
			BackgroundExecutor.executor.submit(runnable);
		}
	}

	public static File getExternalDataDir()
	{
		// A fixed subdirectory under external storage; the directory is not created here.
		return new File(Environment.getExternalStorageDirectory(), strings[4]);
	}
}
