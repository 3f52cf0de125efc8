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
      Audio437144.access$5000(this$0);
      this$0.infoTitle = val$a.title;
      // With no track info the artist, album and genre fields are cleared, so earlier values never
      // linger.
      if (trackinfo != null)
      {
         this$0.infoArtist = trackinfo.artist;
         this$0.infoAlbum = trackinfo.album;
         this$0.infoGenre = trackinfo.genre;
      } else
      {
         this$0.infoArtist = "";
         this$0.infoAlbum = "";
         this$0.infoGenre = "";
      }
      this$0.infoComment = "";
      this$0.infoDescription = val$a.description;
      Audio437144.access$4700(this$0);
      // Set before showDialog so the dialog's setup sees it is showing track info.
      this$0.showingTrackInfo = true;
      Audio437144.access$5300(this$0);
      this$0.showDialog(2);
   }
}
