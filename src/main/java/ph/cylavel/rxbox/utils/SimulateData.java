/*
 * Generates synthetic fetal heart rate input for a CTG trace on a background thread by feeding ten
 * rising constant levels into it, one after another.
 */
package ph.cylavel.rxbox.utils;

import android.os.AsyncTask;

import ph.cylavel.rxbox.enai3c.CTGtrace;

public class SimulateData {

    // Feeds a staircase of constant FHR values into the trace
    public static class StepDataCTG extends AsyncTask<Void, Void, Void> {
        int stepSize = 60*8;
        int steps[] = {120,130,140,150,160,170,180,190,200,210};
        CTGtrace ctgTrace;

        public StepDataCTG(CTGtrace ctgTrace){
            this.ctgTrace=ctgTrace;
        }

        @Override
        protected Void doInBackground(Void... params) {

            	for (int fhrCount = 0; fhrCount<steps.length;fhrCount++)
                    {
                        int fhr =  steps[fhrCount];

                        // Each level from 120 to 210 is added 480 times (60*8), so 4800 samples in
                        // all, with no delay between calls.
                        for (int i = 0; i < stepSize; i++) {

                ctgTrace.addSensedAll(fhr,0,false);


                    }
                }


          return null;
        }
    }
}
