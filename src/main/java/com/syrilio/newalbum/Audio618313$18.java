package com.syrilio.newalbum;

/**
 * Shows the track info dialog with only the title and description; every other field is cleared so
 * nothing from an earlier track remains.
 */
final class Audio618313$18 implements Runnable {
   final Audio618313 this$0;
   final AudioItem val$item;

   Audio618313$18(final Audio618313 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio618313.access$5300(this.this$0);
      Audio618313.access$5500(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio618313.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
