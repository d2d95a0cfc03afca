/*
 * Shows a short popup message built from a name and a status by reaching a display class and two
 * of its methods through reflection when run. It calls a factory that takes the context, text and
 * duration, then calls a no-argument method on the returned object. Any of the four reflection
 * failures is logged rather than thrown.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Used to display a popup message, looked up via reflection.
 */
public class ToastRunnable implements Runnable {
    private static final String toastClassName = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    private static final String toastMethodName = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    private static final String showMethodName = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    private static final int toastDuration = 1;

    private String message;
    private String unusedName;
    private Context context;

    public ToastRunnable(Context context, String name, String status) {
        // The message is name, a fixed separator, then status; a null argument appears as the text
        // null.
        message = name + Sensors$Sensors.print(Sensors$StringCipher.decrypt("")) + status;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            Class t   = Class.forName(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")));
            // getMethod finds only public methods and needs the exact parameter types Context,
            // CharSequence and primitive int.
            Method m  = t.getMethod(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")), Context.class, CharSequence.class, Integer.TYPE);
            Method m2 = t.getMethod(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")));
            // t is passed as the receiver, which Method.invoke ignores only for a static method.
            // The returned object is the target of the no-argument call on the next line.
            Object o  = m.invoke(t, this.context, message, toastDuration);
            m2.invoke(o);
        } catch (ClassNotFoundException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }
}
