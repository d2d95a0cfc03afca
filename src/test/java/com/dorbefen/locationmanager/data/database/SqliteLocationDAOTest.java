package com.dorbefen.locationmanager.data.database;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.Singletons;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SqliteLocationDAOTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Singletons.reset();
    }

    /**
     * The database's file name is a hidden string (""): Android's getDatabasePath("") reads its first
     * character and throws. The DAO opens the database in its constructor and catches only
     * SQLiteCantOpenDatabaseException, so no DAO is built and no location can be persisted.
     */
    @Test
    public void theDaoFailsToOpenTheDatabaseNamedByItsHiddenString() {
        StringIndexOutOfBoundsException e = assertThrows(StringIndexOutOfBoundsException.class,
                () -> BackgroundGeolocation.getLocationDAO(context));

        String frames = Arrays.toString(e.getStackTrace());
        assertTrue(frames, frames.matches("(?s).*ContextImpl\\.getDatabasePath.*SQLiteOpenHelper\\.getWritableDatabase"
                + ".*SqliteLocationDAO\\.getDatabase.*SqliteLocationDAO\\.<init>.*BackgroundGeolocation\\.getLocationDAO.*"));
    }
}
