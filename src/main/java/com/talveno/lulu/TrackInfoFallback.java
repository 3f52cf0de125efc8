/*
 * Shows dialog 2 for an item using only its title and description, with the other track-info
 * fields empty. The fields match TrackInfoDialogListener's null case, and the order of steps
 * differs only in where infoTask and pendingItem are cleared.
 */
package com.talveno.lulu;

final class TrackInfoFallback
   implements Runnable
{

   TrackInfoFallback(Audio437144 activity, AudioItem item)
   {
      super();
      this.activity = activity;
      this.item = item;
   }

   final Audio437144 activity;
   final AudioItem item;

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      activity.infoTask = null;
      activity.pendingItem = null;
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
