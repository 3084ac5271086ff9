package com.syrilio.newalbum;

/**
 * Fills the track info fields from the fetched details and shows dialog 2, closing dialog 3 first.
 */
final class Audio618313$17 implements TrackDetailsListener {
   final Audio618313 this$0;
   final AudioItem val$item;

   Audio618313$17(final Audio618313 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void onTrackDetails(final TrackDetails details) {
      this.this$0.removeDialog(3);
      Audio618313.access$5300(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // Without details the dialog still opens, with artist, album and year cleared so nothing
      // from an earlier track remains.
      if (details != null) {
         this.this$0.trackInfoArtist = details.artist;
         this.this$0.trackInfoAlbum = details.album;
         this.this$0.trackInfoYear = details.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // This path never has a shoutcast value, so it is always cleared.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio618313.access$5100(this.this$0);
      // The flag is set before dialog 2 is shown.
      this.this$0.showingTrackInfo = true;
      Audio618313.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
