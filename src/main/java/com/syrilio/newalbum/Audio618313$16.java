package com.syrilio.newalbum;

/**
 * Load callback for one track; a loaded page is handed to the activity together with the item it
 * was requested for.
 */
final class Audio618313$16 implements TrackPageLoader.LoadCallback {
   final Audio618313 this$0;
   final AudioItem val$item;

   Audio618313$16(final Audio618313 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void onLoaded(final TrackPage page) {
      Audio618313.access$3300(this.this$0, this.val$item, page);
   }

   @Override
   public final void onError(final String lastBadHtml, final int code) {
      // Only codes -3 and -1 keep the failing HTML; any other error is dropped.
      if (code == -3 || code == -1) {
         this.this$0.lastBadHtml = lastBadHtml;
      }
   }
}
