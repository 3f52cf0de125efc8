package com.talveno.lulu;

final class StreamInfoListener
   implements TrackResolver.Listener
{

   StreamInfoListener(Audio437144 activity, AudioItem item)
   {
      super();
      this.activity = activity;
      this.item = item;
   }

   final Audio437144 activity;
   final AudioItem item;

   @Override
   public final void onResolved(TrackResult result)
   {
      activity.showStreamInfo(item, result);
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
         activity.lastBadHtml = message;
         break;
      }
   }
}
