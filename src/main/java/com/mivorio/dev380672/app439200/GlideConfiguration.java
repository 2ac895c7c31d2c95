package com.mivorio.dev380672.app439200;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide configuration that prefers ARGB_8888 decoding for a higher
 * colour depth of images.
 */

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Requests ARGB_8888 as the preferred decode format instead of a lower-depth one.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
