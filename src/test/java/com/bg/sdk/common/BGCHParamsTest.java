/*
 * Tests BGCHParams lookups. Values come from the manifest meta-data, an META-INF/itx_ch_params.txt
 * file inside the APK takes precedence over them, and the inside-game ids set on BGSession
 * override both. Private statics are reset by reflection so that init reads its sources again.
 * After each test, restore clears the cached file params and the inside-game flag.
 */
package com.bg.sdk.common;

import android.content.pm.ApplicationInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInRunner;

import static org.junit.Assert.assertEquals;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGCHParamsTest {

    /**
     * Writes a private static field of BGCHParams by reflection; the target is null because the
     * field is static.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = BGCHParams.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void restore() throws Exception {
        setStatic("metaInfParams", null);
        BGSession.setIsInsideGame(false);
    }

    @Test
    public void manifestMetaDataHasItxStripped() {
        assertEquals("1001", BGCHParams.getParams("TX_PACKAGE_ID"));
        assertEquals("2000", BGCHParams.getParams("TX_SPLASH_DURATION"));
        assertEquals("Placeholder Company", BGCHParams.getParams("company"));
        // An undeclared key yields an empty string, not null.
        assertEquals("", BGCHParams.getParams("NOT_DECLARED"));
    }

    @Test
    public void apkParamsFileComesFirstAndInsideGameOverridesIds() throws Exception {
        // A temporary zip file named .apk carries the params file at META-INF/itx_ch_params.txt.
        File apk = File.createTempFile("channel", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/itx_ch_params.txt"));
            zip.write("{\"TX_PACKAGE_ID\":\"itx3003\",\"TX_AD_POSITION_ID\":\"4004.0\",\"company\":\"File Co\"}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        ApplicationInfo info = BGSession.getApplicationContext().getApplicationInfo();
        String sourceDir = info.sourceDir;
        // Pointing sourceDir at the temporary file makes init read it. The finally block puts the
        // original path back whatever init does.
        info.sourceDir = apk.getPath();
        try {
            // Clearing isInit forces init to run again even if an earlier test has already
            // initialised BGCHParams.
            setStatic("isInit", false);
            BGCHParams.init();
        } finally {
            info.sourceDir = sourceDir;
        }
        // File values are normalised: itx3003 becomes 3003, and 4004.0 becomes 4004.
        assertEquals("3003", BGCHParams.getParams("TX_PACKAGE_ID"));
        assertEquals("4004", BGCHParams.getParams("TX_AD_POSITION_ID"));
        assertEquals("File Co", BGCHParams.getParams("company"));
        // keys the file lacks still come from the manifest
        assertEquals("2000", BGCHParams.getParams("TX_SPLASH_DURATION"));

        // In-game mode replaces the package id and the ad position id with the session's values,
        // ahead of the file.
        BGSession.setIsInsideGame(true);
        BGSession.setInsidePackageId("5005");
        BGSession.setInsideGameadPositionId("6006");
        assertEquals("5005", BGCHParams.getParams("TX_PACKAGE_ID"));
        assertEquals("6006", BGCHParams.getParams("TX_AD_POSITION_ID"));
    }
}
