package com.talveno.lulu;

import android.widget.Toast;

final class Audio437144$19
   implements Runnable
{

   Audio437144$19(Audio437144 audio437144)
   {
      super();
      this$0 = audio437144;
   }

   final Audio437144 this$0;

   @Override
   public final void run()
   {
      // Closes dialog 3 and reports the failure as a long toast.
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
