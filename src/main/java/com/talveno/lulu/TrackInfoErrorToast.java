/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.talveno.lulu;

import android.widget.Toast;

final class TrackInfoErrorToast
   implements Runnable
{

   TrackInfoErrorToast(Audio437144 activity)
   {
      super();
      this.activity = activity;
   }

   final Audio437144 activity;

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
