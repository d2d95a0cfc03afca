/*
 * Runnable that looks up a class by name at run time and calls its static method taking a Context,
 * a CharSequence and an int. It then calls a no-argument method on the object that call returns.
 * The text argument is built once in the constructor, and the int is always startMode. Each
 * reflection failure is logged through TSLog and swallowed, so run never throws these checked
 * exceptions.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveStartTask implements Runnable {

    private final static String targetClassName = StringDecryptor.decryptString(EncodingUtil.decrypt(""));
    private final static String targetMethodName = StringDecryptor.decryptString(EncodingUtil.decrypt(""));
    private final static String helperMethodName = StringDecryptor.decryptString(EncodingUtil.decrypt(""));
    /**
     * Passed as the int argument of the static call on every run.
     */
    private static final int startMode = 1;

    private String tag;
    private String argumentText;
    private Context context;

    public ReflectiveStartTask(Context context, String tag, String argumentText) {
        // Joins the tag and the given text around a fixed separator once, so each run passes the
        // same combined string.
        this.argumentText = tag + StringDecryptor.decryptString(EncodingUtil.decrypt("")) + argumentText;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // Calls a static factory on the looked-up class, then a no-arg method on the returned object.
            Class targetClass      = Class.forName(StringDecryptor.decryptString(EncodingUtil.decrypt("")));

            Class[] signature      = new Class[] {Context.class, CharSequence.class, int.class};
            // The lookup needs exactly this parameter list: Context, CharSequence, int. Otherwise
            // NoSuchMethodException is raised and logged.
            Method targetMethod    = targetClass.getMethod(StringDecryptor.decryptString(EncodingUtil.decrypt("")), signature);

            Method notifyMethod    = targetClass.getMethod(StringDecryptor.decryptString(EncodingUtil.decrypt("")));

            // The Class object is passed as the receiver, which reflection ignores for a static
            // method. If the call returns null, the next invoke throws NullPointerException, which
            // none of these catches handle.
            Object foregroundReferenceId = targetMethod.invoke(targetClass, context, argumentText, startMode);

            notifyMethod.invoke(foregroundReferenceId);

        } catch (ClassNotFoundException  e) {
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
