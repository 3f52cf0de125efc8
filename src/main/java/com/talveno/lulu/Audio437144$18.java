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
      Audio437144.access$5000(this$0);
      Audio437144.access$5300(this$0);
      this$0.infoTitle = val$a.title;
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
      this$0.infoComment = "";
      this$0.infoDescription = val$a.description;
      Audio437144.access$4700(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
