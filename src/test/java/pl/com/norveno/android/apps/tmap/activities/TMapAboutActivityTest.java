/*
 * Walks from the map screen to the about screen and on to licence registration. It checks that an
 * unregistered app is shown as unregistered, and that a key the licence server refuses leaves the
 * registration status UNREGISTERED. Each screen is built by hand from the intent the previous one
 * recorded, because Robolectric records started activities instead of launching them.
 */
package pl.com.norveno.android.apps.tmap.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.commands.StartTmapAboutActivityCommand;
import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.Projects;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class TMapAboutActivityTest {

    @Test
    public void aboutShowsTheAppUnregisteredAndTheLicenceServerRefusesAKey() throws Exception {
        StandIns.startAll();
        Activity main = MapScreen.start(null).get();
        // The command starts the about activity through main; its intent is then read back from
        // main's shadow.
        StartTmapAboutActivityCommand.FACTORY.createCommand(main).executeCommand();
        Intent aboutIntent = shadowOf(main).getNextStartedActivity();
        TMapAboutActivity about = Robolectric.buildActivity(TMapAboutActivity.class, aboutIntent).setup().get();
        TextView status = about.findViewById(R.id.app_about_app_license_registration_status);
        // The status text is compared with the resource string, so the check holds in any app
        // language.
        assertEquals(about.getString(R.string.app_license_unregistered), status.getText().toString());

        // Tapping the status line is what opens the licence screen.
        status.performClick();
        Intent licenceIntent = shadowOf(about).getNextStartedActivity();
        AppLicenseActivity licence = Robolectric.buildActivity(AppLicenseActivity.class, licenceIntent).setup().get();
        ((EditText) licence.findViewById(R.id.app_license_key)).setText("TMAP-1234-5678");
        licence.findViewById(R.id.app_license_register).performClick();
        TextView answer = licence.findViewById(R.id.app_license_answer);
        // Registration answers asynchronously, so the test polls until the refusal text appears
        // before checking any state.
        Projects.waitFor(() -> answer.getText().toString().equals(licence.getString(R.string.app_license_refused)));

        // A refused key must not change the stored status, and the licence screen's own status
        // line must agree with it.
        assertEquals(AppLicenseRegistrationModule.RegistrationStatus.UNREGISTERED,
                AppLicenseRegistrationModule.getInstance().getRegistrationStatus());
        assertEquals(licence.getString(R.string.app_license_unregistered),
                ((TextView) licence.findViewById(R.id.app_license_status)).getText().toString());
    }
}
