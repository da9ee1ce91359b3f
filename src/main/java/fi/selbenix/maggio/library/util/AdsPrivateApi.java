/*
 * Reaches non-public parts of the ads library through reflection: it calls AdManager's declared
 * no-argument invalidate method, calls its declared create factory with four arguments, and reads
 * the INSTANCE enum constant of the UserAgent class. invalidate only logs a failure and returns.
 * The other two wrap any failure in IllegalStateException.
 */
package fi.selbenix.maggio.library.util;

import android.app.Application;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.ads.interfaces.IUserAgent;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.StorageOption;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AdsPrivateApi {

    public static void invalidate(AdManager adManager) {
        try {
            Method invalidateMethod = getInvalidateMethod();
            // setAccessible(true) turns off Java access checks, so the call works whatever
            // visibility invalidate is declared with.
            invalidateMethod.setAccessible(true);
            invalidateMethod.invoke(adManager);
        } catch (Exception ex) {
            // Every failure is only logged, including an exception thrown inside invalidate (which
            // arrives wrapped in InvocationTargetException), so the caller carries on.
            Log.error(ex);
        }
    }

    static Method getInvalidateMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("invalidate");
    }

    public static AdManager createAdManager(
            Application application,
            String appDataId,
            StorageOption storageOption,
            IAppdataNetworking appdataNetworking
    ) {
        try {
            Method createMethod = getAdManagerFactory();
            createMethod.setAccessible(true);
            // The null receiver means create must be static. The argument order has to match the
            // parameter types looked up in getAdManagerFactory.
            return (AdManager) createMethod.invoke(null, application, appDataId, storageOption, appdataNetworking);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static Method getAdManagerFactory() throws Exception {
        return AdManager.class.getDeclaredMethod(
                "create", Application.class, String.class, StorageOption.class, IAppdataNetworking.class);
    }

    public static IUserAgent getUserAgentInstance()  {
        try {
            Class<?> userAgentClass = Class.forName("fi.selbenix.ads.UserAgent");
            // getField finds only public fields. The enum-constant check then rejects a field of
            // the same name that is not the enum's singleton.
            Field instanceField = userAgentClass.getField("INSTANCE");
            if (!instanceField.isEnumConstant()) {
                throw new IllegalStateException("INSTANCE is not enum constant");
            }
            instanceField.setAccessible(true);
            // For a static field, get ignores its argument, so passing the Class object works.
            return (IUserAgent) instanceField.get(userAgentClass);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
