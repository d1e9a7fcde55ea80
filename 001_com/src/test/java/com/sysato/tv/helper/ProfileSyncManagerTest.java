package com.sysato.tv.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bravovio.SdkApplication;
import com.bravovio.util.PrefsUtil;
import com.sysato.db.VideoDb.VideoRecordDb;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.StandIn;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.tvsdk.truecolor.SysatoActivity;
import com.sysato.tv.tvsdk.truecolor.login.LoginView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/** Register, log in by account and out through the login screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
// The app's own base application: logout clears the user through SdkApplication.getInstance().
@Config(application = SdkApplication.class)
public class ProfileSyncManagerTest {
    @Rule
    public final StandIn server = new StandIn();
    private Activity host;
    /**
     * Holds outcomes in arrival order: an Integer user id on success, "failed: " plus the message
     * on failure, and "complete" when a sync is cancelled.
     */
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

    private final ProfileSyncManager.ProfileSyncListener listener = new ProfileSyncManager.ProfileSyncListener() {
        @Override
        public void onSuccess(int userId) {
            results.add(userId);
        }

        @Override
        public void onFailed(String msg) {
            results.add("failed: " + msg);
        }

        @Override
        public void onComplete() {
            results.add("complete");
        }
    };

    @Before
    public void setUp() throws Exception {
        // Preferences must be initialised before the login state or the user info is read or
        // written.
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        // As OsApplication does: the favourites synced after login live there.
        VideoRecordDb.init(RuntimeEnvironment.getApplication());
        // The SDK opens the login screen only with a network it is allowed to see.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // A bare activity acts as the host that the SDK starts its login screen from.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Object await() throws Exception {
        // Takes the next queued result. The test then compares its type and value with what the
        // step should have produced.
        return ScreenTexts.next(results, Duration.ZERO);
    }

    // The login screen the SDK opened from the host.
    private LoginView openLoginScreen() {
        // With no user logged in, syncProfile starts the SDK's SysatoActivity. That intent is then
        // built into a real activity so its views can be used.
        ProfileSyncManager.create(host).syncProfile(host, listener);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SysatoActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SysatoActivity.class, intent).setup().get();
        // Assumes the login screen holds at least one LoginView and uses the first found.
        return (LoginView) find(screen.getWindow().getDecorView(), LoginView.class).get(0);
    }

    /**
     * Depth-first search in child order. A matching view is added without searching its own
     * children, so nested matches inside a match are not returned.
     */
    private static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void registerSeeTheProfileLogOutAndLogInByAccount() throws Exception {
        LoginView screen = openLoginScreen();
        screen.sidePanel.registerButton.performClick();
        assertTrue(screen.dialog.isShowing());
        // The register dialog's text fields are expected in this order: nickname, email, password,
        // password again.
        List<EditText> fields = find(screen.dialog.contentView, EditText.class);
        fields.get(0).setText("Rita");
        fields.get(1).setText("rita@example.org");
        fields.get(2).setText("secret");
        fields.get(3).setText("secret");
        // The done action on the last field submits the form, with no separate button press.
        fields.get(3).onEditorAction(EditorInfo.IME_ACTION_DONE);

        // Registration logs the new user in, so the first result is their numeric id.
        int userId = (Integer) await();
        assertTrue(Preferences.isLoggedIn(host));
        ApiUserProfile.UserInfo profile = Preferences.getUserInfo(host);
        assertEquals(String.valueOf(userId), profile.userId);
        assertEquals("Rita", profile.nickname);
        // A newly registered account has no VIP time, so its expiry is 0.
        assertEquals(0, profile.vipExpireTime);

        // cancelSync logs the user out. It reports "complete" rather than a success or failure.
        ProfileSyncManager.create(host).cancelSync(host, listener);
        assertEquals("complete", await());
        assertFalse(Preferences.isLoggedIn(host));

        screen = openLoginScreen();
        screen.sidePanel.accountEdit.setText("rita@example.org");
        screen.sidePanel.passwordEdit.setText("wrong");
        screen.sidePanel.loginButton.performClick();
        // The wrong password yields one failure result and leaves the user logged out.
        assertEquals("failed: wrong account or password", await());
        assertFalse(Preferences.isLoggedIn(host));

        screen.sidePanel.passwordEdit.setText("secret");
        screen.sidePanel.loginButton.performClick();
        // Logging back in by account gives the same id that registration returned.
        assertEquals(userId, await());
        assertTrue(Preferences.isLoggedIn(host));
    }
}
