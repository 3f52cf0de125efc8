package com.talveno.lulu;

final class Audio437144$18
   implements Runnable
{

   Audio437144$18(Audio437144 audio437144, AudioItem audioitem)
   {
      super();
      this$0 = audio437144;
      val$a = audioitem;
   }

   final Audio437144 this$0;
   final AudioItem val$a;

   @Override
   public final void run()
   {
      // Fallback when no track info is available: shows the item's own title and description with
      // the other fields blank.
      this$0.removeDialog(3);
      this$0.infoTask = null;
      this$0.pendingItem = null;
      this$0.trackInfoTitle = val$a.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$a.description;
      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
