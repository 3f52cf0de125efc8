/*
 * Takes the TrackInfo lookup result for one AudioItem and copies it into the activity's track-info
 * fields, along with the item's title and description, before showing dialog 2. The activity and
 * item are fixed at construction, and each callback removes dialog 3 first.
 */
package com.talveno.lulu;

final class TrackInfoDialogListener
   implements TrackInfoListener
{

   TrackInfoDialogListener(Audio437144 activity, AudioItem item)
   {
      super();
      this.activity = activity;
      this.item = item;
   }

   final Audio437144 activity;
   final AudioItem item;

   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      activity.removeDialog(3);
      activity.infoTask = null;
      activity.trackInfoTitle = item.title;
      // A null result leaves artist, album and year empty, so no field carries values from an
      // earlier item.
      if (info != null)
      {
         activity.trackInfoArtist = info.artist;
         activity.trackInfoAlbum = info.album;
         activity.trackInfoYear = info.genre;
      } else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      // The lookup is over, so both its task and the item waiting on it are cleared.
      activity.pendingItem = null;
      activity.showDialog(2);
   }
}
