/*
 * Tests the BGPermissionsHelper builder. A request built with an activity, a permission list and a
 * subscriber answers already granted permissions at once. It asks the activity for the rest with
 * request code 1180. Answers for those arrive only when BGSDK.onRequestPermissionsResult is called
 * with that code. Each answer is recorded as "permission=allowed" in arrival order. The extra
 * listener set on the singleton receives the raw permission and result arrays, and it is cleared
 * in finally so other tests are unaffected.
 */
package com.bg.sdk.common.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.bg.sdk.BGSDK;
import com.bg.sdk.common.BGSDKListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGPermissionsHelperTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * JUnit makes a new test instance per test, so each test gets its own freshly resumed activity
     * and empty answer list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> answers = new ArrayList<>();

    private void request(List<String> permissions) {
        new BGPermissionsHelper.Builder()
                .with(activity)
                .need(permissions)
                .onSubscribe((isAllowed, permission) -> answers.add(permission + "=" + isAllowed))
                .creator()
                .request();
    }

    @Test
    public void requestAnswersEachPermissionFromTheActivityResult() {
        // Only LOCATION is granted beforehand, so it is the one answered without asking.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        List<Object[]> extra = new ArrayList<>();
        BGPermissionsHelper.getInstance().setExtraListener(new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> map, String code) {
                extra.add(new Object[]{map.get("permission"), map.get("grantResults")});
            }
        });
        try {
            request(Arrays.asList(LOCATION, PHONE, STORAGE));
            // the granted one is answered at once, the others are asked with code 1180
            assertEquals(List.of(LOCATION + "=true"), answers);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1180, asked.requestCode);
            assertArrayEquals(new String[]{PHONE, STORAGE}, asked.requestedPermissions);

            String[] permissions = {PHONE, STORAGE};
            int[] results = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
            // PHONE is denied and STORAGE granted, so PHONE=false and STORAGE=true follow the
            // earlier LOCATION=true.
            BGSDK.onRequestPermissionsResult(activity, 1180, permissions, results);
            assertEquals(List.of(LOCATION + "=true", PHONE + "=false", STORAGE + "=true"), answers);
            assertEquals(1, extra.size());
            assertArrayEquals(permissions, (String[]) extra.get(0)[0]);
            assertArrayEquals(results, (int[]) extra.get(0)[1]);

            // a second result for the same code answers nobody again
            BGSDK.onRequestPermissionsResult(activity, 1180, permissions, results);
            assertEquals(3, answers.size());
        } finally {
            BGPermissionsHelper.getInstance().setExtraListener(null);
        }
    }

    @Test
    public void emptyRequestStillCallsBack() {
        // An empty list still calls back once, with an empty permission name and true, and asks
        // the system for nothing.
        request(new ArrayList<>());
        assertEquals(1, answers.size());
        assertEquals("=true", answers.get(0));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void interruptedRequestAnswersRefused() {
        request(Arrays.asList(PHONE, STORAGE));
        // Empty arrays stand for an interrupted request dialog, and every pending permission is
        // then answered false.
        BGSDK.onRequestPermissionsResult(activity, 1180, new String[0], new int[0]);
        assertEquals(List.of(PHONE + "=false", STORAGE + "=false"), answers);
    }
}
