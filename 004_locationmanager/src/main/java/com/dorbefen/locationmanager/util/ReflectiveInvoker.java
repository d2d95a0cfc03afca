package com.dorbefen.locationmanager.util;

import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveInvoker implements Runnable {
    private static final String tagOne = Strings.print(Sensors.decode(""));
    private static final String tagTwo = Strings.print(Sensors.decode(""));
    private static final String tagThree = Strings.print(Sensors.decode(""));
    private static final int mode = 1;

    private Context context;
    private String message;
    private String label;

    public ReflectiveInvoker(Context context, String phrase, String imp) {
        message = phrase + Strings.print(Sensors.decode("")) + imp;
        this.context = context;
    }
    @Override
    public void run() {
        try {
            Class targetClass = Class.forName(Strings.print(Sensors.decode("")));
            Class[] methodSignature = new Class[]{Context.class, CharSequence.class, int.class};

            Method method = targetClass.getMethod(Strings.print(Sensors.decode("")), methodSignature);
            Method noArgMethod = targetClass.getMethod(Strings.print(Sensors.decode("")));

            Object instance = method.invoke(targetClass, context, message, mode);
            noArgMethod.invoke(instance);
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
