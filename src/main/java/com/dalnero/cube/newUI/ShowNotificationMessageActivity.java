/*
 * Displays an image in show_image_view through Glide, with the addphoto drawable as placeholder
 * and error image.
 */
package com.dalnero.cube.newUI;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.bumptech.glide.Glide;

public class ShowNotificationMessageActivity extends BaseActivity {
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_imge);
        mContext = this;
        ImageView imageView = findViewById(R.id.show_image_view);
        // Since the path is null, Glide has no model to load, so the screen ends up showing the
        // addphoto drawable.
        String path = null;
        Glide.with(mContext)
                .load(path)
                .dontAnimate()
                .error(R.drawable.addphoto)
                .placeholder(R.drawable.addphoto)
                .into(imageView);
    }
}
