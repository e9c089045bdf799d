/*
 * Tests background tracking: scheduling the job and the foreground service, replanning when the
 * job runs or the phone boots, and stopping. It also checks the notification channels and the
 * message-control screen. The job and service are driven by hand through the JobScheduler and
 * Robolectric service controllers, and the pending job BackService.idHf is checked after each
 * step.
 */
package fr.ixbetro.ariane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import fr.ixbetro.tools.NotificationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Le suivi en arrière-plan, son redémarrage, les notifications et l'écran de contrôle des messages. */
public class SuiviTest extends Hote {

    @Test
    public void leSuiviPlanifieLeTravailEtLeServiceAuPremierPlan() {
        pref("pTOKEN", "perime");
        demarre();
        MainActivity.track(true, app());
        // The default delay is 5 s, planned as a 5000 ms minimum latency; the log shows it in
        // seconds, as "Min Latency :5".
        assertEquals(5000, planificateur().getPendingJob(BackService.idHf).getMinLatencyMillis());
        assertTrue(BackService.getLogsplannif(app(), BackService.idHf).contains("Min Latency :5\n"));
        Intent demande = shadowOf(app()).getNextStartedService();
        // The service started by track() is created and given a start command, which must post a
        // foreground notification with the tracking title.
        WebService service = Robolectric.buildService(WebService.class, demande).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Activité en cours - Votre position est transmise",
                notification.extras.getString(Notification.EXTRA_TITLE));

        // All jobs are cancelled first so that the pending job afterwards can only come from
        // onStartJob replanning.
        planificateur().cancelAll();
        service.onStartJob(null);
        assertEquals(5000, planificateur().getPendingJob(BackService.idHf).getMinLatencyMillis());
        assertEquals(Login.class, suivant().getClass());

        // Stopping tracking clears activeTrack, stops WebService and leaves no planned job, which
        // the log reports as "Pas de service".
        MainActivity.track(false, app());
        assertFalse(MainActivity.activeTrack);
        assertEquals(WebService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals("Pas de service\n", BackService.getLogsplannif(app(), BackService.idHf));
    }

    @Test
    public void leDemarrageDuTelephoneReplanifie() {
        demarre();
        new ServiceRestart().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(5000, planificateur().getPendingJob(BackService.idHf).getMinLatencyMillis());

        planificateur().cancelAll();
        // With notRestart set, the same boot broadcast leaves no job planned.
        ServiceRestart.notRestart = true;
        new ServiceRestart().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(planificateur().getPendingJob(BackService.idHf));
    }

    @Test
    public void uneNotificationEstPosteePuisRetiree() {
        demarre();
        NotificationManager gestionnaire = app().getSystemService(NotificationManager.class);
        NotificationHelper aide = new NotificationHelper(app());
        // An urgent notification goes to the HIGH channel with the app icon, while a normal one
        // goes to the DEFAULT channel; cancelling by id removes it.
        aide.notify(7, true, "Nouvelle tournée", "Croix-Rousse");
        aide.notify(8, false, "Rappel", "Gerland");
        Notification urgente = shadowOf(gestionnaire).getNotification(7);
        assertEquals("com.infinisoftware.testnotifs.HIGH_CHANNEL", urgente.getChannelId());
        assertEquals(R.mipmap.icon_ariane, urgente.getSmallIcon().getResId());
        assertEquals("com.infinisoftware.testnotifs.DEFAULT_CHANNEL", shadowOf(gestionnaire).getNotification(8).getChannelId());

        aide.cancelNotification(7);
        assertNull(shadowOf(gestionnaire).getNotification(7));
    }

    @Test
    public void lEcranDeControleMontreLeMessageEncode() {
        demarre();
        testActivity ecran = lance(new Intent(app(), testActivity.class));
        String affiche = ((TextView) ecran.findViewById(R.id.affiche)).getText().toString();
        // testActivity shows a message built from fixed sample values, so the position array and
        // alert list appear verbatim.
        assertTrue(affiche.contains("\"position\" : [45.326, 546687.3232, 8569.6564, 857687.3565 ]"));
        assertTrue(affiche.contains("\"alerte\" : [{ \"id\" : \"055\", \"nom\" = \"start\"} ]"));
    }
}
