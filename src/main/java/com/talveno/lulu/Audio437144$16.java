package com.talveno.lulu;

final class Audio437144$16
   implements TrackResolver.Listener
{

   Audio437144$16(Audio437144 audio437144, AudioItem audioitem)
   {
      super();
      this$0 = audio437144;
      val$a = audioitem;
   }

   final Audio437144 this$0;
   final AudioItem val$a;

   @Override
   public final void onResolved(TrackResult trackresult)
   {
      this$0.showStreamInfo(val$a, trackresult);
   }

   @Override
   public final void onError(String message, int code)
   {
      // Only codes -1 and -3 record the message; any other code is ignored.
      switch(code){
      default:
         break;
      case -3: 
      case -1: 
         this$0.lastBadHtml = message;
         break;
      }
   }
}
