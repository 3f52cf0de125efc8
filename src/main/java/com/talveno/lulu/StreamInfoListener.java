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

   /**
    * The screen is held strongly for as long as the resolver keeps this listener.
    */
   final Audio437144 activity;
   final AudioItem item;

   @Override
   public final void onResolved(TrackResult result)
   {
      // Passes on the track this listener was made for, together with the result resolved for it.
      activity.showStreamInfo(item, result);
   }

   @Override
   public final void onError(String message, int code)
   {
      // Only a missing or unreadable status page records the message; any other code is ignored.
      switch(code){
      default:
         break;
      case TrackResolver.UNREADABLE: 
      case TrackResolver.NO_STATUS_PAGE: 
         activity.lastBadHtml = message;
         break;
      }
   }
}
