package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.LogDatabaseReader;
import com.dorbefen.locationmanager.logger.TSLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReflectiveStartTaskTest {

    @Test
    public void onTheMainLooperItLooksUpTheHiddenClassNameAndLogsThatNoneIsFound() {
        TSLog.setLogLevel(TSLog.LOG_LEVEL_VERBOSE);
        LogDatabaseReader.clear();
        String before = LogDatabaseReader.getLog();

        BackgroundGeolocation.getUiHandler().post(new ReflectiveStartTask(RuntimeEnvironment.getApplication(), "tag", "text"));
        assertEquals(before, LogDatabaseReader.getLog());

        shadowOf(Looper.getMainLooper()).idle();
        // one row more: ERROR from ReflectiveStartTask.run (the reader splits the class name by a hidden "", keeping
        // its last letter), whose message is that of the ClassNotFoundException for the class name "" (empty)
        assertEquals(before + "ERROR" + "k" + "run", LogDatabaseReader.getLog());
    }
}
