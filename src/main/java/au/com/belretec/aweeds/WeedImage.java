/*
 * Pairs a loaded image with the growth stage it shows, adding one final field to the inherited id,
 * bitmap, title and md5 value. The second constructor re-wraps an existing image, as
 * Weed.getImageForAge does.
 */
package au.com.belretec.aweeds;

import android.graphics.Bitmap;

import au.com.belretec.alib.xml.LocalImage;
import au.com.belretec.aweeds.enums.WeedAge;

import java.util.UUID;

public class WeedImage extends LocalImage {

    public final WeedAge age;

    public WeedImage(UUID guid, Bitmap bmp, String title, String md5, WeedAge age) {
        super(guid, bmp, title, md5);
        this.age = age;
    }

    public WeedImage(LocalImage existing, WeedAge age) {
        super(existing.guid, existing.bmp, existing.title, existing.md5);
        this.age = age;

    }

}
