package com.talveno.lulu;

final class Audio437144$17
   implements TrackInfoListener
{

   Audio437144$17(Audio437144 audio437144, AudioItem audioitem)
   {
      super();
      this$0 = audio437144;
      val$a = audioitem;
   }

   final Audio437144 this$0;
   final AudioItem val$a;

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      // Closes dialog 3 before dialog 2 shows the collected info.
      this$0.removeDialog(3);
      this$0.infoTask = null;
      this$0.trackInfoTitle = val$a.title;
      // With no track info the artist, album and genre fields are cleared, so earlier values never
      // linger.
      if (trackinfo != null)
      {
         this$0.trackInfoArtist = trackinfo.artist;
         this$0.trackInfoAlbum = trackinfo.album;
         this$0.trackInfoYear = trackinfo.genre;
      } else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$a.description;
      this$0.trackInfoScrollY = 0;
      // Set before showDialog so the dialog's setup sees it is showing track info.
      this$0.showingTrackInfo = true;
      this$0.pendingItem = null;
      this$0.showDialog(2);
   }
}
