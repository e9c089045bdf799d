/*
 * Schedules, inspects and cancels one persisted JobScheduler job, with id idHf, that runs
 * WebService. plannifieService reads the delay in seconds from Prefs, converts it to milliseconds
 * and builds the job. dePlannifieService cancels the same id, and getLogsplannif reports the
 * pending job's timings in seconds. The static fields keep the scheduler, delay and context from
 * the latest call.
 */
package fr.ixbetro.ariane;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import fr.ixbetro.tools.Prefs;

/**
 * Planifie l'exécution de WebService via le JobScheduler.
 */

public class BackService {

    protected static JobScheduler jobScheduler;
    public static int idHf = 1654056;
    /**
     * Seconds, read from DELAI_DISPATCH; multiplied by 1000 because JobInfo takes milliseconds, so
     * 60 becomes 60000.
     */
    protected static int delai;
    protected static Context myCtxt;

    /**
     * Each millisecond value is integer-divided by 1000, so 310000 shows as 310 and 1500 as 1; the
     * text is only "Pas de service\n" when no job with this id is pending.
     */
    public static String getLogsplannif(Context ctx, int id){
        String logsPlannif = "";
        JobScheduler jScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job;
        job = jScheduler.getPendingJob(id);
        if(job == null){
            logsPlannif += "Pas de service\n";
        }
        else{
            logsPlannif += "Flex millis :" + (job.getFlexMillis() / 1000) + "\n";
            logsPlannif += "Interval millis :" + (job.getIntervalMillis() / 1000) + "\n";
            logsPlannif += "Backof policy :" + job.getBackoffPolicy() + "\n";
            logsPlannif += "Max Exec Latency :" + job.getMaxExecutionDelayMillis() / 1000 + "\n";
            logsPlannif += "Min Latency :" + job.getMinLatencyMillis() / 1000 + "\n";
        }

        return logsPlannif;

    }

    /**
     * The override deadline equals the minimum latency, so the job falls due after delai seconds
     * even if the network constraint is not yet met.
     */
    public static void plannifieService(Context ctx) {
        myCtxt = ctx;
        jobScheduler = ctx.getSystemService(JobScheduler.class);
        delai = Prefs.getI(Prefs.Noms.DELAI_DISPATCH);
        Log.i("BackService" ,"Appel de plannif HF (delai : "+delai+" )");
        for (int i = 1; i <= 1; i++) {
            ComponentName cmp = new ComponentName(ctx, WebService.class);
            // Scheduling again with idHf replaces any pending job with that id. Linear backoff,
            // starting at 310 s.
            JobInfo myJob = new JobInfo.Builder(idHf, cmp)
                    .setMinimumLatency(delai * 1000)
                    .setOverrideDeadline(delai * 1000)
                    .setBackoffCriteria(310000, JobInfo.BACKOFF_POLICY_LINEAR)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build();
            jobScheduler.schedule(myJob);
        }
    }

    public static void dePlannifieService(Context ctx) {
        // Taken from ctx, so a job persisted by an earlier process is cancelled too.
        jobScheduler = ctx.getSystemService(JobScheduler.class);
        // Guards against getSystemService returning null, in which case nothing is cancelled.
        if (jobScheduler != null) {
            jobScheduler.cancel(idHf);
        }
    }

}
